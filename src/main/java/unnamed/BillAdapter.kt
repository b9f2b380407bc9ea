/*
 * Shows a list of cargo offers in a RecyclerView, one card per GetOfferInCargoForContractor, and
 * passes button and menu actions to a BillActionListener. setData or resetData must run before
 * anything reads the list, because the backing field is lateinit. onCreateViewHolder inflates a
 * card and BillViewHolder caches its views. bindItem then fills in text, visibility and click
 * handlers, and vehicleImageRes picks the vehicle picture and capacity label. Offers and reject
 * taps report the row's cargoID, while the popup menu's copy and revoke items report the row
 * position.
 */
package unnamed

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import contractor.dataModel.GetOfferInCargoForContractor
import contractor.hamgaman.R
import java.time.format.DateTimeFormatter
import java.util.GregorianCalendar

class BillAdapter(private val listener: BillActionListener) : RecyclerView.Adapter<BillAdapter.BillViewHolder>() {

    /**
     * Holds the caller's own list, not a copy, because setData assigns it directly. It stays
     * uninitialized until setData or resetData runs, so calling getItemCount or clearData before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var data: ArrayList<GetOfferInCargoForContractor>

    /**
     * Both tap handlers use the position captured when the row was bound and ignore the view.
     * cargoID must be non-null, or the !! throws a NullPointerException at tap time.
     */
    private fun onOffersClick(position: Int, view: View) {
        listener.onOffers(data[position].cargoID!!)
    }

    private fun onRejectClick(position: Int, view: View) {
        listener.onReject(data[position].cargoID!!)
    }

    /**
     * Builds a new popup from menu_bill on every tap, anchored to the tapped menu button. The
     * chosen item goes to onMenuItemSelected along with the same bound position.
     */
    private fun onMenuClick(position: Int, view: View) {
        val popup = PopupMenu(view.context, view)
        popup.inflate(R.menu.menu_bill)
        popup.setOnMenuItemClickListener { onMenuItemSelected(position, it) }
        popup.show()
    }

    /**
     * Returns true for every item, so the popup treats the click as handled. A null item or any id
     * other than copy and revoke does nothing.
     */
    private fun onMenuItemSelected(position: Int, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_copy -> listener.onCopy(position)
            R.id.menu_revoke -> listener.onRevoke(position)
        }
        return true
    }

    /**
     * Empties the stored list in place. Because setData keeps the caller's list, the caller's list
     * is emptied too, unlike resetData. notifyDataSetChanged redraws every row, which is the case
     * the lint warning is about.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * Reads the size of the current list, so it returns 0 right after clearData or resetData.
     */
    override fun getItemCount(): Int = data.size

    /**
     * This swaps in a new empty list, so the caller's list is untouched, and clears the rows on
     * screen.
     */
    fun resetData() {
        data = ArrayList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BillViewHolder, position: Int) =
        bindItem(holder, position)

    /**
     * Sets every visibility, text and listener on each call because holders are reused for other
     * rows, and any field left out would keep the previous row's state. Status, contractor name
     * and phone, compensation and the phone layout are hidden on every bind, while menu, submit
     * and reject are shown on every bind.
     */
    @SuppressLint("SetTextI18n")
    fun bindItem(holder: BillViewHolder, position: Int) {

        holder.statusView.visibility = View.GONE
        holder.menuButton.visibility = View.GONE
        holder.statusView.visibility = View.GONE
        holder.startCityView.text = data[position].cityName
        // State names are wrapped in parentheses. A null stateName renders as the text null inside
        // them, since Kotlin string templates print null that way.
        holder.startStateView.text = "(${data[position].stateName})"
        holder.stopCityView.text = data[position].targetCityName
        holder.stopStateView.text = "(${data[position].targetStateName})"
        holder.vehicleTypeView.text = data[position].loaderType
        holder.goodsTypeView.text = data[position].goodType
        // A missing price empties its view, so a recycled row shows no earlier row's price.
        if (data[position].maximumShippingPrice != null) {
            holder.freightView.text =
                PriceFormatter.format(data[position].maximumShippingPrice!!.toLong())
        } else {
            holder.freightView.text = ""
        }
        if (data[position].minimumShippingPrice != null) {
            holder.freightMinView.text =
                PriceFormatter.format(data[position].minimumShippingPrice!!.toLong())
        } else {
            holder.freightMinView.text = ""
        }
        holder.phoneView.text = data[position].tel
        holder.codeView.text = data[position].cargoCode
        // The code title and submit label are fixed strings written on every bind, not values
        // taken from the row.
        holder.codeTitleView.text = "کد بار"
        holder.submitButton.text = "پیشنهاد ها"
        holder.contractorNameLayout.visibility = View.GONE
        holder.contractorPhoneLayout.visibility = View.GONE
        // Listeners are replaced on each bind so a reused holder reports the position it now shows
        // rather than the one it showed before.
        holder.submitButton.setOnClickListener { onOffersClick(position, it) }
        holder.rejectButton.setOnClickListener { onRejectClick(position, it) }
        holder.menuButton.visibility = View.VISIBLE
        holder.menuButton.setOnClickListener { onMenuClick(position, it) }
        holder.submitButton.visibility = View.VISIBLE
        holder.compensationButton.visibility = View.GONE
        holder.rejectButton.visibility = View.VISIBLE
        // vehicleImageRes also writes vehicleCapacityView, so this one call sets both the picture
        // and the capacity label.
        holder.iconView.setImageResource(vehicleImageRes(holder, position))
        holder.phoneLayout.visibility = View.GONE
        holder.weightView.text = data[position].weight
        holder.countView.text = data[position].carCount
        holder.packetView.text = data[position].packingName

        // Only DateTimeParseException is caught here; it is logged and printed. Any other
        // exception from this block reaches the caller of bindItem.
        try {
            // With no loading date the whole time row is hidden rather than left empty.
            if (data[position].loadingDate != null) {
                holder.hourLayout.visibility = View.VISIBLE

                // The date string must be a four-digit year, two-digit month and two-digit day
                // joined by hyphens. Any other shape throws DateTimeParseException.
                val date =
                    java.time.LocalDate.parse(data[position].loadingDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                // monthValue counts from 1 but GregorianCalendar counts months from 0, so one is
                // taken off; JalaliDate's month counts from 1.
                val calendar =
                    GregorianCalendar(date.year, date.monthValue - 1, date.dayOfMonth)
                // Converts the Gregorian date to a JalaliDate and shows it as year / month / day,
                // with spaces around each slash.
                val jalaliDate = JalaliDate(calendar)
                holder.hourView.text =
                    "${jalaliDate.getYear()} / ${jalaliDate.getMonth()} / ${jalaliDate.getDay()}"
                holder.timeTitleView.text = "زمان بارگیری"

            } else {
                holder.hourLayout.visibility = View.GONE

            }
        } catch (e: java.time.format.DateTimeParseException) {
            Log.i("dateFormatter", e.message.toString())
            val message = e.localizedMessage.toString()
            System.out.print(message)
        }
    }

    private fun vehicleImageRes(holder: BillViewHolder, position: Int): Int {
        // The first matching vehicle class wins, in this order: vanet, kamyoonet, khavar or
        // nohsadoYazdah, tak, joft, tereily. Within a class the first matching body flag wins.
        // Flags are tested with contains("1"), so any string holding a 1 anywhere counts as set.
        // This also writes the capacity label, which is emptied when no class matches. The
        // function returns 0, not a drawable id, when nothing matches.
        holder.vehicleCapacityView.text = ""
        // For example, a row with kamyoonet set and both kafi and yakhchalDar set gets
        // trucker3ton_2_1, because kafi is tested before yakhchalDar. A row with both vanet and
        // kamyoonet set is treated as vanet, because vanet is tested first.
        return if (data[position].vanet.contains("1")) {

            holder.vehicleCapacityView.text = "وانت"
            if (data[position].kafi.contains("1")) {
                R.drawable.trucker1ton_1_1
            } else if (data[position].otaghDar.contains("1") || data[position].baghalDar.contains(
                    "1"
                )
            ) {
                R.drawable.trucker1ton_1_2
            } else if (data[position].compressi.contains("1")) {
                R.drawable.trucker1ton_1_3
            } else if (data[position].mosaghafChadori.contains("1")) {
                R.drawable.trucker1ton_1_4
            } else if (data[position].mosaghafFelezi.contains("1")) {
                R.drawable.trucker1ton_1_5
            } else if (data[position].yakhchalDar.contains("1")) {
                R.drawable.trucker1ton_1_9
            } else {
                0
            }
        } else if (data[position].kamyoonet.contains("1")) {
            holder.vehicleCapacityView.text = "کامیونت 2 تا 3 تن"

            if (data[position].kafi.contains("1")) {
                R.drawable.trucker3ton_2_1
            } else if (data[position].otaghDar.contains("1") || data[position].baghalDar.contains(
                    "1"
                )
            ) {
                R.drawable.trucker3ton_2_2
            } else if (data[position].compressi.contains("1")) {
                R.drawable.trucker3ton_2_3
            } else if (data[position].mosaghafChadori.contains("1")) {
                R.drawable.trucker3ton_2_4
            } else if (data[position].mosaghafFelezi.contains("1")) {
                R.drawable.trucker3ton_2_5
            } else if (data[position].yakhchalDar.contains("1")) {
                R.drawable.trucker3ton_2_9
            } else {
                0
            }
        } else if (data[position].khavar.contains("1") || data[position].nohsadoYazdah.contains("1")) {
            holder.vehicleCapacityView.text = "کامیون 4 تا 5 تن"

            if (data[position].kafi.contains("1")) {
                R.drawable.trucker5ton_3_1
            } else if (data[position].otaghDar.contains("1") || data[position].baghalDar.contains(
                    "1"
                )
            ) {
                R.drawable.trucker5ton_3_2
            } else if (data[position].compressi.contains("1")) {
                R.drawable.trucker5ton_3_3
            } else if (data[position].mosaghafChadori.contains("1")) {
                R.drawable.trucker5ton_3_4
            } else if (data[position].mosaghafFelezi.contains("1")) {
                R.drawable.trucker5ton_3_5
            } else if (data[position].yakhchalDar.contains("1")) {
                R.drawable.trucker5ton_3_9
            } else {
                0
            }
        } else if (data[position].tak.contains("1")) {

            // Only tak, joft and tereily test bonker and tunker. In the vanet, kamyoonet and
            // khavar classes, a row whose only body flag is bonker or tunker gets 0.
            holder.vehicleCapacityView.text = "کامیون تا 10 تن"
            if (data[position].kafi.contains("1")) {
                R.drawable.trucker10ton_4_1
            } else if (data[position].otaghDar.contains("1") || data[position].baghalDar.contains(
                    "1"
                )
            ) {
                R.drawable.trucker10ton_4_2
            } else if (data[position].compressi.contains("1")) {
                R.drawable.trucker10ton_4_3
            } else if (data[position].mosaghafChadori.contains("1")) {
                R.drawable.trucker10ton_4_4
            } else if (data[position].mosaghafFelezi.contains("1")) {
                R.drawable.trucker10ton_4_5
            } else if (data[position].bonker.contains("1")) {
                R.drawable.trucker10ton_4_7
            } else if (data[position].tunker.contains("1")) {
                R.drawable.trucker10ton_4_8
            } else if (data[position].yakhchalDar.contains("1")) {
                R.drawable.trucker10ton_4_9
            } else {
                0
            }
        } else if (data[position].joft.contains("1")) {

            holder.vehicleCapacityView.text = "کامیون تا 15 تن"
            if (data[position].kafi.contains("1")) {
                R.drawable.trucker15ton_5_1
            } else if (data[position].otaghDar.contains("1") || data[position].baghalDar.contains(
                    "1"
                )
            ) {
                R.drawable.trucker15ton_5_2
            } else if (data[position].compressi.contains("1")) {
                R.drawable.trucker15ton_5_3
            } else if (data[position].mosaghafChadori.contains("1")) {
                R.drawable.trucker15ton_5_4
            } else if (data[position].mosaghafFelezi.contains("1")) {
                R.drawable.trucker15ton_5_5
            } else if (data[position].bonker.contains("1")) {
                R.drawable.trucker15ton_5_7
            } else if (data[position].tunker.contains("1")) {
                R.drawable.trucker15ton_5_8
            } else if (data[position].yakhchalDar.contains("1")) {
                R.drawable.trucker15ton_5_9
            } else {
                0
            }
        } else if (data[position].tereily.contains("1")) {
            // tereily is the only class that tests kamarShekan, and it maps bonker and tunker to
            // one shared picture. Its yakhchalDar picture ends in _8, where the other classes use
            // _9.
            holder.vehicleCapacityView.text = "کامیون تا 28 تن"
            if (data[position].kafi.contains("1")) {
                R.drawable.trucker28ton_6_1
            } else if (data[position].otaghDar.contains("1") || data[position].baghalDar.contains(
                    "1"
                )
            ) {
                R.drawable.trucker28ton_6_2
            } else if (data[position].compressi.contains("1")) {
                R.drawable.trucker28ton_6_3
            } else if (data[position].mosaghafChadori.contains("1")) {
                R.drawable.trucker28ton_6_4
            } else if (data[position].mosaghafFelezi.contains("1")) {
                R.drawable.trucker28ton_6_5
            } else if (data[position].kamarShekan.contains("1")) {
                R.drawable.trucker28ton_6_6
            } else if (data[position].bonker.contains("1") || data[position].tunker.contains("1")) {
                R.drawable.trucker28ton_6_7
            } else if (data[position].yakhchalDar.contains("1")) {
                R.drawable.trucker28ton_6_8
            } else {
                0
            }
        } else {
            // When no class flag is set, the capacity label stays empty from the reset at the top
            // and 0 is returned.
            0
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the item view itself. Passing parent still
     * lets the layout's parameters resolve against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_adaptive_bill, parent, false)
        return BillViewHolder(view)
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it appear after the next
     * notify. It also means clearData empties the caller's list.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: ArrayList<GetOfferInCargoForContractor>) {
        this.data = data
        notifyDataSetChanged()
    }

    /**
     * onOffers and onReject receive the cargo id, while onCopy and onRevoke receive only the
     * adapter position, so the receiver must resolve that row itself.
     */
    interface BillActionListener {
        fun onOffers(cargoId: String)
        fun onReject(cargoId: String)
        fun onCopy(position: Int)
        fun onRevoke(position: Int)
    }

    /**
     * Looks up each view once when the holder is created, so bindItem only assigns values. Every
     * id must exist in item_adaptive_bill, or assigning the missing view to its non-null property
     * throws during construction. iconView's id comes from com.google.firebase.R, not the app's R.
     */
    class BillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val startCityView: TextView = itemView.findViewById(R.id.text_start_city)
        val stopCityView: TextView = itemView.findViewById(R.id.text_stop_city)
        val startStateView: TextView = itemView.findViewById(R.id.text_start_state)
        val stopStateView: TextView = itemView.findViewById(R.id.text_stop_state)
        val vehicleTypeView: TextView = itemView.findViewById(R.id.text_vehicle_type_name)
        val goodsTypeView: TextView = itemView.findViewById(R.id.text_goods_type_name)
        val freightView: TextView = itemView.findViewById(R.id.text_freight)
        val freightMinView: TextView = itemView.findViewById(R.id.text_freight_min)
        val phoneView: TextView = itemView.findViewById(R.id.text_phone)
        val menuButton: ImageButton = itemView.findViewById(R.id.button_menu)

        val submitButton: Button = itemView.findViewById(R.id.btn_submit)
        val compensationButton: Button = itemView.findViewById(R.id.btn_compensation_request)
        val rejectButton: Button = itemView.findViewById(R.id.btn_reject)
        val contractorNameLayout: LinearLayout = itemView.findViewById(R.id.lil_contractor_name)
        val contractorPhoneLayout: LinearLayout = itemView.findViewById(R.id.lil_contractor_phone)

        val statusView: TextView = itemView.findViewById(R.id.text_status)
        val codeView: TextView = itemView.findViewById(R.id.text_code)
        val codeTitleView: TextView = itemView.findViewById(R.id.text_title_code)
        val iconView: ImageView = itemView.findViewById(com.google.firebase.R.id.icon)
        val vehicleCapacityView: TextView = itemView.findViewById(R.id.text_vehicle_capacity)

        val phoneLayout: LinearLayout = itemView.findViewById(R.id.lil_phone)

        val weightView: TextView = itemView.findViewById(R.id.text_weight)
        val countView: TextView = itemView.findViewById(R.id.txv_count)
        val packetView: TextView = itemView.findViewById(R.id.txv_packet)

        val hourView: TextView = itemView.findViewById(R.id.text_hour)
        val timeTitleView: TextView = itemView.findViewById(R.id.text_title_time)
        val hourLayout: LinearLayout = itemView.findViewById(R.id.lil_hour)
    }
}

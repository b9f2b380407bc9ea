/*
 * Shows cargo agreement records as cards in a RecyclerView and passes the user's taps on them to a
 * BillActionListener. setBills supplies the list, onCreateViewHolder inflates each card into a
 * BillViewHolder, and bindViewHolder fills that card from the record at its position, calling
 * iconResource for the vehicle label and picture. Button and popup-menu clicks go through private
 * handlers, which read the shared list at the position captured when the card was bound. Each
 * handler then passes a cargo id, the position or the whole record to the listener. setBills or
 * resetBills must run before the RecyclerView first asks for the item count.
 */
package unnamed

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
import contractor.dataModel.GetAgreementInCargoForContractor
import contractor.hamgaman.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.GregorianCalendar

/**
 * The listener is fixed at construction and receives every user action, while the list of records
 * can be replaced at any time through setBills, resetBills or clearBills.
 */
class BillAdapter2(
    private val listener: BillActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * bills is lateinit, so getItemCount or any bind before the first setBills or resetBills
     * throws UninitializedPropertyAccessException. After setBills it is the caller's own list
     * object, not a copy.
     */
    private lateinit var bills: ArrayList<GetAgreementInCargoForContractor>

    /**
     * Callbacks differ in what they carry: copy gets the adapter position, submit and reject get
     * the record's cargo id, and compensation gets the whole record.
     */
    interface BillActionListener {
        fun onCopyRequested(position: Int)

        fun onSubmit(cargoId: String)

        fun onReject(cargoId: String)

        fun onRequestCompensation(bill: GetAgreementInCargoForContractor)
    }

    /**
     * All child views are looked up once, when the holder is created, so rebinding a recycled card
     * only sets text, visibility and listeners without searching the view tree again.
     */
    class BillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val startCity: TextView = itemView.findViewById(R.id.text_start_city)

        val stopCity: TextView = itemView.findViewById(R.id.text_stop_city)
        val startState: TextView = itemView.findViewById(R.id.text_start_state)

        val stopState: TextView = itemView.findViewById(R.id.text_stop_state)
        val vehicleTypeName: TextView = itemView.findViewById(R.id.text_vehicle_type_name)
        val goodsTypeName: TextView = itemView.findViewById(R.id.text_goods_type_name)
        val freight: TextView = itemView.findViewById(R.id.text_freight)
        val freightMin: TextView = itemView.findViewById(R.id.text_freight_min)

        val phone: TextView = itemView.findViewById(R.id.text_phone)
        val menuButton: ImageButton = itemView.findViewById(R.id.button_menu)
        val submitButton: Button = itemView.findViewById(R.id.btn_submit)
        val rejectButton: Button = itemView.findViewById(R.id.btn_reject)
        val compensationButton: Button = itemView.findViewById(R.id.btn_compensation_request)
        val contractorNameLayout: LinearLayout = itemView.findViewById(R.id.lil_contractor_name)
        val contractorPhoneLayout: LinearLayout = itemView.findViewById(R.id.lil_contractor_phone)
        val status: TextView = itemView.findViewById(R.id.text_status)
        val code: TextView = itemView.findViewById(R.id.text_code)
        val titleCode: TextView = itemView.findViewById(R.id.text_title_code)
        val icon: ImageView = itemView.findViewById(com.google.firebase.R.id.icon)
        val vehicleCapacity: TextView = itemView.findViewById(R.id.text_vehicle_capacity)
        val phoneLayout: LinearLayout = itemView.findViewById(R.id.lil_phone)
        val weight: TextView = itemView.findViewById(R.id.text_weight)
        val count: TextView = itemView.findViewById(R.id.txv_count)
        val packet: TextView = itemView.findViewById(R.id.txv_packet)
        val hour: TextView = itemView.findViewById(R.id.text_hour)
        val titleTime: TextView = itemView.findViewById(R.id.text_title_time)
        val hourLayout : LinearLayout = itemView.findViewById(R.id.lil_hour)
    }

    /**
     * The !! makes a record with a null cargoID throw NullPointerException on tap instead of
     * calling the listener.
     */
    private fun onSubmitClicked(position: Int, view: View) {
        val cargoId = bills[position].cargoID!!
        listener.onSubmit(cargoId)
    }

    private fun onRejectClicked(position: Int, view: View) {
        val cargoId = bills[position].cargoID!!
        listener.onReject(cargoId)
    }

    /**
     * Hands over the list's record object itself, so changes the listener makes to it show in the
     * adapter's data.
     */
    private fun onCompensationClicked(position: Int, view: View) {
        listener.onRequestCompensation(bills[position])
    }

    /**
     * A new PopupMenu is built on every tap, anchored to the tapped button, and the position is
     * carried into its item callback.
     */
    private fun onMenuClicked(position: Int, view: View) {
        val menu = PopupMenu(view.context, view)
        menu.inflate(R.menu.menu_bill)
        menu.setOnMenuItemClickListener {
            onMenuItemSelected(position, it)
        }
        menu.show()
    }

    /**
     * Returns true for every item, so the click counts as handled. Only menu_copy calls the
     * listener, and a null item or any other id does nothing.
     */
    private fun onMenuItemSelected(position: Int, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_copy -> listener.onCopyRequested(position)
        }
        return true
    }

    /**
     * This is the size of the list at the time of the call, so it changes as soon as clearBills,
     * resetBills or setBills runs.
     */
    override fun getItemCount(): Int = bills.size

    /**
     * Empties the list in place, so a list given to setBills is emptied for its caller too.
     * resetBills leaves that list alone.
     */
    fun clearBills() {
        bills.clear()
        notifyDataSetChanged()
    }

    /**
     * Swaps in a new empty list and clears the rows on screen.
     */
    fun resetBills() {
        bills = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Every field is set on each call, either to the record's value or to a fixed text or
     * visibility, so a recycled holder keeps nothing from the card it showed before. Click
     * listeners are replaced each time and capture this position. That position stays in step with
     * the list because each list-changing method here calls notifyDataSetChanged, which rebinds
     * the visible cards.
     */
    fun bindViewHolder(holder: BillViewHolder, position: Int) {
        holder.status.visibility = View.GONE
        holder.menuButton.visibility = View.GONE
        holder.startCity.text = bills[position].cityName
        holder.startState.text = "(" + bills[position].stateName + ")"
        holder.stopCity.text = bills[position].targetCityName
        holder.stopState.text = "(" + bills[position].targetStateName + ")"
        holder.vehicleTypeName.text = bills[position].loaderType
        holder.goodsTypeName.text = bills[position].goodType
        // A missing price empties its view, so a recycled row shows no earlier bill's price.
        if (bills[position].maximumShippingPrice != null) {
            holder.freight.text = PriceFormatter.format(bills[position].maximumShippingPrice!!.toLong())
        } else {
            holder.freight.text = ""
        }
        if (bills[position].minimumShippingPrice != null) {
            holder.freightMin.text = PriceFormatter.format(bills[position].minimumShippingPrice!!.toLong())
        } else {
            holder.freightMin.text = ""
        }
        holder.phone.text = bills[position].tel
        holder.code.text = bills[position].cargoCode
        // The code title and the submit button text are fixed strings, the same for every record.
        holder.titleCode.text = "کد بار"
        holder.submitButton.text = "پیشنهاد ها"
        holder.contractorNameLayout.visibility = View.GONE
        holder.contractorPhoneLayout.visibility = View.GONE

        holder.submitButton.setOnClickListener {
            onSubmitClicked(position, it)
        }

        holder.rejectButton.setOnClickListener {
            onRejectClicked(position, it)
        }

        holder.compensationButton.setOnClickListener {
            onCompensationClicked(position, it)
        }

        // The menu button is hidden at the top of the method and shown again here, so every bound
        // card ends with it visible.
        holder.menuButton.visibility = View.VISIBLE
        holder.menuButton.setOnClickListener {
            onMenuClicked(position, it)
        }
        holder.submitButton.visibility = View.VISIBLE
        holder.rejectButton.visibility = View.VISIBLE
        // iconResource also writes the capacity label as a side effect, so it must run on the same
        // holder that is shown.
        holder.icon.setImageResource(iconResource(holder, position))
        holder.phoneLayout.visibility = View.GONE
        holder.weight.text = bills[position].weight
        holder.count.text = bills[position].carCount
        holder.packet.text = bills[position].packingName

        // Only a date parse failure is caught. In that case the message is printed and logged, and
        // the steps after the failing parse are skipped for this card.
        try {
            if (bills[position].loadingDate != null) {
                holder.hourLayout.visibility = View.VISIBLE
                // Expects an ISO date such as "2024-03-05". A malformed value throws
                // DateTimeParseException, which the handler below catches.
                val date = LocalDate.parse(bills[position].loadingDate,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                // GregorianCalendar takes a 0-based month, but monthValue is 1 to 12, so one is
                // taken off; JalaliDate's month counts from 1.
                val jalaliDate =
                    JalaliDate(GregorianCalendar(date.year, date.monthValue - 1, date.dayOfMonth))
                // Example: a loadingDate of "2024-03-05" becomes GregorianCalendar(2024, 2, 5),
                // and the text is the year, month and day from JalaliDate, joined by " / ".
                holder.hour.text = "${jalaliDate.getYear()} / ${jalaliDate.getMonth()} / ${jalaliDate.getDay()}"
                holder.titleTime.text = "زمان بارگیری"
            } else {
                // A missing loading date hides the whole time row, so a recycled card shows no
                // earlier bill's date.
                holder.hourLayout.visibility = View.GONE
            }
        } catch (e: java.time.format.DateTimeParseException) {
            val errorString = e.localizedMessage.toString()
            System.out.print(errorString)
            Log.i("dateFormatter", e.message.toString())
        }


    }

    // Sets the vehicle capacity label and returns the matching truck drawable, or 0 if none matches
    private fun iconResource(holder: BillViewHolder, position: Int): Int {
        // Vehicle classes are checked in this order and the first flag equal to "1" wins. A null
        // or any other value counts as not set, and with no class the capacity label is emptied.
        holder.vehicleCapacity.text = ""
        // Within each vehicle class the body flags are tried in a fixed order, and the first one
        // equal to "1" picks the drawable. Example: tak="1", kafi=null and bonker="1" set the
        // label for that class and return trucker10ton_4_7. A class flag with no matching body
        // flag keeps its label but falls through to return 0.
        if (bills[position].vanet.equals("1")) {
            holder.vehicleCapacity.text = "وانت"
            if (bills[position].kafi.equals("1")) {
                return R.drawable.trucker1ton_1_1
            } else if (bills[position].otaghDar.equals("1") || bills[position].baghalDar.equals("1")) {
                return R.drawable.trucker1ton_1_2
            } else if (bills[position].compressi.equals("1")) {
                return R.drawable.trucker1ton_1_3
            } else if (bills[position].mosaghafChadori.equals("1")) {
                return R.drawable.trucker1ton_1_4
            } else if (bills[position].mosaghafFelezi.equals("1")) {
                return R.drawable.trucker1ton_1_5
            } else if (bills[position].yakhchalDar.equals("1")) {
                return R.drawable.trucker1ton_1_9
            }
        } else if (bills[position].kamyoonet.equals("1")) {
            holder.vehicleCapacity.text = "کامیونت 2 تا 3 تن"
            if (bills[position].kafi.equals("1")) {
                return R.drawable.trucker3ton_2_1
            } else if (bills[position].otaghDar.equals("1") || bills[position].baghalDar.equals("1")) {
                return R.drawable.trucker3ton_2_2
            } else if (bills[position].compressi.equals("1")) {
                return R.drawable.trucker3ton_2_3
            } else if (bills[position].mosaghafChadori.equals("1")) {
                return R.drawable.trucker3ton_2_4
            } else if (bills[position].mosaghafFelezi.equals("1")) {
                return R.drawable.trucker3ton_2_5
            } else if (bills[position].yakhchalDar.equals("1")) {
                return R.drawable.trucker3ton_2_9
            }
        } else if (bills[position].khavar.equals("1") || bills[position].nohsadoYazdah.equals("1")) {
            holder.vehicleCapacity.text = "کامیون 4 تا 5 تن"
            if (bills[position].kafi.equals("1")) {
                return R.drawable.trucker5ton_3_1
            } else if (bills[position].otaghDar.equals("1") || bills[position].baghalDar.equals("1")) {
                return R.drawable.trucker5ton_3_2
            } else if (bills[position].compressi.equals("1")) {
                return R.drawable.trucker5ton_3_3
            } else if (bills[position].mosaghafChadori.equals("1")) {
                return R.drawable.trucker5ton_3_4
            } else if (bills[position].mosaghafFelezi.equals("1")) {
                return R.drawable.trucker5ton_3_5
            } else if (bills[position].yakhchalDar.equals("1")) {
                return R.drawable.trucker5ton_3_9
            }
        } else if (bills[position].tak.equals("1")) {
            holder.vehicleCapacity.text = "کامیون تا 10 تن"
            if (bills[position].kafi.equals("1")) {
                return R.drawable.trucker10ton_4_1
            } else if (bills[position].otaghDar.equals("1") || bills[position].baghalDar.equals("1")) {
                return R.drawable.trucker10ton_4_2
            } else if (bills[position].compressi.equals("1")) {
                return R.drawable.trucker10ton_4_3
            } else if (bills[position].mosaghafChadori.equals("1")) {
                return R.drawable.trucker10ton_4_4
            } else if (bills[position].mosaghafFelezi.equals("1")) {
                // In this class and the next, bonker and tunker each have their own drawable. In
                // the last class they share one.
                return R.drawable.trucker10ton_4_5
            } else if (bills[position].bonker.equals("1")) {
                return R.drawable.trucker10ton_4_7
            } else if (bills[position].tunker.equals("1")) {
                return R.drawable.trucker10ton_4_8
            } else if (bills[position].yakhchalDar.equals("1")) {
                return R.drawable.trucker10ton_4_9
            }
        } else if (bills[position].joft.equals("1")) {
            holder.vehicleCapacity.text = "کامیون تا 15 تن"
            if (bills[position].kafi.equals("1")) {
                return R.drawable.trucker15ton_5_1
            } else if (bills[position].otaghDar.equals("1") || bills[position].baghalDar.equals("1")) {
                return R.drawable.trucker15ton_5_2
            } else if (bills[position].compressi.equals("1")) {
                return R.drawable.trucker15ton_5_3
            } else if (bills[position].mosaghafChadori.equals("1")) {
                return R.drawable.trucker15ton_5_4
            } else if (bills[position].mosaghafFelezi.equals("1")) {
                return R.drawable.trucker15ton_5_5
            } else if (bills[position].bonker.equals("1")) {
                return R.drawable.trucker15ton_5_7
            } else if (bills[position].tunker.equals("1")) {
                return R.drawable.trucker15ton_5_8
            } else if (bills[position].yakhchalDar.equals("1")) {
                return R.drawable.trucker15ton_5_9
            }
        } else if (bills[position].tereily.equals("1")) {
            holder.vehicleCapacity.text = "کامیون تا 28 تن"
            if (bills[position].kafi.equals("1")) {
                return R.drawable.trucker28ton_6_1
            } else if (bills[position].otaghDar.equals("1") || bills[position].baghalDar.equals("1")) {
                return R.drawable.trucker28ton_6_2
            } else if (bills[position].compressi.equals("1")) {
                return R.drawable.trucker28ton_6_3
            } else if (bills[position].mosaghafChadori.equals("1")) {
                return R.drawable.trucker28ton_6_4
            } else if (bills[position].mosaghafFelezi.equals("1")) {
                return R.drawable.trucker28ton_6_5
            } else if (bills[position].kamarShekan.equals("1")) {
                return R.drawable.trucker28ton_6_6
            } else if (bills[position].bonker.equals("1") || bills[position].tunker.equals("1")) {
                return R.drawable.trucker28ton_6_7
            } else if (bills[position].yakhchalDar.equals("1")) {
                return R.drawable.trucker28ton_6_8
            }
        }
        // This is reached when no class flag is "1", or when a class matched but none of its body
        // flags did.
        return 0
    }


    /**
     * The cast holds because onCreateViewHolder returns a BillViewHolder for every view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as BillViewHolder, position)
    }

    /**
     * viewType is ignored, so every row uses the same layout. attachToRoot is false because the
     * RecyclerView attaches the view itself and only needs the parent for layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_adaptive_bill, parent, false)
        return BillViewHolder(v)
    }

    /**
     * Stores the given list by reference and rebinds all rows, so later changes the caller makes
     * to data are seen here, but the screen updates only after a notify call.
     */
    fun setBills(data: ArrayList<GetAgreementInCargoForContractor>) {
        bills = data
        notifyDataSetChanged()
    }


}

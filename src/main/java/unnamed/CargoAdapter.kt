/*
 * Shows finished cargo records in a RecyclerView and passes row actions to an
 * OnCargoActionListener. A list must be supplied through initData or setData before the
 * RecyclerView asks for its size. setData keeps the given list itself, so clearData empties that
 * same list. Each bind fills a CargoViewHolder from the record at that position: it picks a
 * freight figure, picks a capacity label and icon from string flags equal to "1", and turns the
 * loading date into a Jalali date. Button and popup-menu clicks call back with the bound position
 * or record.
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
import contractor.dataModel.GetFinishedInCargoForContractor
import contractor.hamgaman.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.GregorianCalendar

/**
 * The listener is fixed at construction and receives every submit, reject, copy and revoke action
 * raised from the rows.
 */
class CargoAdapter(private val listener: OnCargoActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The backing list is lateinit, so getItemCount, clearData or a bind throws
     * UninitializedPropertyAccessException until initData or setData has run.
     */
    private lateinit var data: java.util.ArrayList<GetFinishedInCargoForContractor>

    /**
     * Looks up every child view once, when the holder is created, so bindCargo only has to set
     * values on a recycled row.
     */
    inner class CargoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val startCity: TextView = itemView.findViewById(R.id.text_start_city)
        val stopCity: TextView = itemView.findViewById(R.id.text_stop_city)
        val startState: TextView = itemView.findViewById(R.id.text_start_state)
        val stopState: TextView = itemView.findViewById(R.id.text_stop_state)
        val vehicleType: TextView = itemView.findViewById(R.id.text_vehicle_type_name)
        val goodsType: TextView = itemView.findViewById(R.id.text_goods_type_name)
        val freight: TextView = itemView.findViewById(R.id.text_freight)
        val phone: TextView = itemView.findViewById(R.id.text_phone)
        val menuButton: ImageButton = itemView.findViewById(R.id.button_menu)
        val submitButton: Button = itemView.findViewById(R.id.btn_submit)
        val rejectButton: Button = itemView.findViewById(R.id.btn_reject)
        // Looked up here but only ever hidden by bindCargo.
        val compensationButton: Button = itemView.findViewById(R.id.btn_compensation_request)
        val contractorNameLayout: LinearLayout = itemView.findViewById(R.id.lil_contractor_name)
        val contractorPhoneLayout: LinearLayout = itemView.findViewById(R.id.lil_contractor_phone)
        val status: TextView = itemView.findViewById(R.id.text_status)
        val code: TextView = itemView.findViewById(R.id.text_code)
        val titleCode: TextView = itemView.findViewById(R.id.text_title_code)
        val imageIcon: ImageView = itemView.findViewById(com.google.firebase.R.id.icon)
        val vehicleCapacity: TextView = itemView.findViewById(R.id.text_vehicle_capacity)
        val phoneLayout: LinearLayout = itemView.findViewById(R.id.lil_phone)
        val weight: TextView = itemView.findViewById(R.id.text_weight)
        val count: TextView = itemView.findViewById(R.id.txv_count)
        val packet: TextView = itemView.findViewById(R.id.txv_packet)
        val hour: TextView = itemView.findViewById(R.id.text_hour)
        val titleTime: TextView = itemView.findViewById(R.id.text_title_time)
        val hourLayout: LinearLayout = itemView.findViewById(R.id.lil_hour)
    }

    /**
     * Copy and revoke report only the adapter position. Submit and reject pass the record taken
     * from the list at that position.
     */
    interface OnCargoActionListener {
        fun onCopy(position: Int)
        fun onRevoke(position: Int)
        fun onSubmit(cargoID: String, companyUserID: String, cargo: GetFinishedInCargoForContractor)
        fun onReject(cargo: GetFinishedInCargoForContractor)
    }

    /**
     * The !! makes a null cargoID throw NullPointerException before the listener is called. The
     * view argument is not read.
     */
    private fun onSubmitClick(position: Int, view: View) {
        val cargoID = data[position].cargoID!!
        val companyUserID = data[position].companyUserID
        listener.onSubmit(cargoID, companyUserID, data[position])
    }

    private fun onRejectClick(position: Int, view: View) {
        listener.onReject(data[position])
    }

    /**
     * Builds a new PopupMenu from menu_bill each time, anchored to the tapped button, and sends
     * the choice to onMenuItemClick with the row's position.
     */
    private fun showMenu(position: Int, view: View) {
        val popup = PopupMenu(view.context, view)
        popup.inflate(R.menu.menu_bill)
        popup.setOnMenuItemClickListener { menuItem ->
            onMenuItemClick(position, menuItem)
        }
        popup.show()
    }

    /**
     * Returns true for any item, so the menu reports the click as handled. This includes a null
     * item and ids other than copy and revoke.
     */
    private fun onMenuItemClick(position: Int, menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.menu_copy -> {
                listener.onCopy(position)
            }

            R.id.menu_revoke -> {
                listener.onRevoke(position)
            }
        }
        return true
    }


    /**
     * Empties the stored list in place. If that list came from setData, the caller's list is
     * emptied as well. notifyDataSetChanged then redraws all rows.
     */
    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Starts with a new empty list so the adapter can report zero items before any setData call.
     */
    fun initData() {
        data = java.util.ArrayList()
    }

    /**
     * Sets every view a row uses on each call, because holders are reused and would otherwise keep
     * values from an earlier record.
     */
    fun bindCargo(holder: CargoViewHolder, position: Int) {
        holder.status.visibility = View.GONE
        holder.menuButton.visibility = View.GONE
        holder.startCity.text = data[position].cityName
        holder.startState.text = "(${data[position].stateName})"
        holder.stopCity.text = data[position].targetCityName
        holder.stopState.text = "(${data[position].targetStateName})"
        holder.vehicleType.text = data[position].loaderType
        holder.goodsType.text = data[position].goodType
        // Freight uses maximumShippingPrice first and falls back to freightCompany. When both are
        // null it shows an empty string. For example, a null maximumShippingPrice with a non-null
        // freightCompany formats freightCompany.
        if (data[position].maximumShippingPrice != null) {
            holder.freight.text =
                PriceFormatter.format(data[position].maximumShippingPrice!!.toLong())
        } else {
            if (data[position].freightCompany != null) {
                holder.freight.text =
                    PriceFormatter.format(data[position].freightCompany!!.toLong())
            } else {
                holder.freight.text = ""
            }
        }
        holder.phone.text = data[position].tel

        holder.code.text = data[position].cargoCode
        // Fixed labels overwrite the layout's own text for the code title and both action buttons.
        holder.titleCode.text = "کد بار"
        holder.submitButton.text = "ثبت امتیاز"
        holder.rejectButton.text = "جبران خسارت"
        holder.contractorNameLayout.visibility = View.GONE
        holder.contractorPhoneLayout.visibility = View.GONE
        // Each lambda captures the position passed to this bind and hands it on to the click
        // handler.
        holder.submitButton.setOnClickListener { onSubmitClick(position, it) }
        holder.rejectButton.setOnClickListener {
            onRejectClick(position, it)
        }

        // The menu button ends up visible for every row, replacing the GONE set at the start of
        // the bind.
        holder.menuButton.visibility = View.VISIBLE
        holder.menuButton.setOnClickListener {
            showMenu(position, it)
        }
        holder.submitButton.visibility = View.VISIBLE
        holder.rejectButton.visibility = View.VISIBLE
        holder.compensationButton.visibility = View.GONE

        // Cleared first so a record that matches no vehicle flag does not show capacity text left
        // on a reused holder.
        holder.vehicleCapacity.text = ""
        // The outer chain picks the vehicle class from the first of vanet, kamyoonet, khavar or
        // nohsadoYazdah, tak, joft and tereily that equals "1", and sets the capacity label. The
        // inner when then picks the first matching body flag in the listed order. For example,
        // vanet "1" with both kafi and yakhchalDar "1" yields trucker1ton_1_1. A class whose body
        // flags all fail still sets its label but yields 0.
        val imageId: Int = if (data[position].vanet.equals("1")) {
            holder.vehicleCapacity.text = "وانت"
            when {
                data[position].kafi.equals("1") -> {
                    R.drawable.trucker1ton_1_1
                }

                data[position].otaghDar.equals("1") || data[position].baghalDar.equals("1") -> {
                    R.drawable.trucker1ton_1_2
                }

                data[position].compressi.equals("1") -> {
                    R.drawable.trucker1ton_1_3
                }

                data[position].mosaghafChadori.equals("1") -> {
                    R.drawable.trucker1ton_1_4
                }

                data[position].mosaghafFelezi.equals("1") -> {
                    R.drawable.trucker1ton_1_5
                }


                data[position].yakhchalDar.equals("1") -> {
                    R.drawable.trucker1ton_1_9
                }

                else -> {
                    0
                }
            }
        } else if (data[position].kamyoonet.equals("1")) {
            // Reached only when vanet is not "1". It uses the same body-flag order as the vanet
            // branch, with 3-ton drawables.
            holder.vehicleCapacity.text = "کامیونت 2 تا 3 تن"
            when {
                data[position].kafi.equals("1") -> {
                    R.drawable.trucker3ton_2_1
                }

                data[position].otaghDar.equals("1") || data[position].baghalDar.equals("1") -> {
                    R.drawable.trucker3ton_2_2
                }

                data[position].compressi.equals("1") -> {
                    R.drawable.trucker3ton_2_3
                }

                data[position].mosaghafChadori.equals("1") -> {
                    R.drawable.trucker3ton_2_4
                }

                data[position].mosaghafFelezi.equals("1") -> {
                    R.drawable.trucker3ton_2_5
                }

                data[position].yakhchalDar.equals("1") -> {
                    R.drawable.trucker3ton_2_9
                }

                else -> {
                    0
                }
            }

        } else if (data[position].khavar.equals("1") || data[position].nohsadoYazdah.equals("1")) {
            holder.vehicleCapacity.text = "کامیون 4 تا 5 تن"
            when {
                data[position].kafi.equals("1") -> {
                    R.drawable.trucker5ton_3_1
                }

                data[position].otaghDar.equals("1") || data[position].baghalDar.equals("1") -> {
                    R.drawable.trucker5ton_3_2
                }

                data[position].compressi.equals("1") -> {
                    R.drawable.trucker5ton_3_3
                }

                data[position].mosaghafChadori.equals("1") -> {
                    R.drawable.trucker5ton_3_4
                }

                data[position].mosaghafFelezi.equals("1") -> {
                    R.drawable.trucker5ton_3_5
                }

                data[position].yakhchalDar.equals("1") -> {
                    R.drawable.trucker5ton_3_9
                }

                else -> {
                    0
                }
            }

        } else if (data[position].tak.equals("1")) {
            holder.vehicleCapacity.text = "کامیون تا 10 تن"
            when {
                data[position].kafi.equals("1") -> {
                    R.drawable.trucker10ton_4_1
                }

                data[position].otaghDar.equals("1") || data[position].baghalDar.equals("1") -> {
                    R.drawable.trucker10ton_4_2
                }

                data[position].compressi.equals("1") -> {
                    R.drawable.trucker10ton_4_3
                }

                data[position].mosaghafChadori.equals("1") -> {
                    R.drawable.trucker10ton_4_4
                }

                data[position].mosaghafFelezi.equals("1") -> {
                    R.drawable.trucker10ton_4_5
                }

                data[position].bonker.equals("1") -> {
                    R.drawable.trucker10ton_4_7
                }

                data[position].tunker.equals("1") -> {
                    R.drawable.trucker10ton_4_8
                }

                data[position].yakhchalDar.equals("1") -> {
                    R.drawable.trucker10ton_4_9
                }

                else -> {
                    0
                }
            }
        } else if (data[position].joft.equals("1")) {
            holder.vehicleCapacity.text = "کامیون تا 15 تن"
            when {
                data[position].kafi.equals("1") -> {
                    R.drawable.trucker15ton_5_1
                }

                data[position].otaghDar.equals("1") || data[position].baghalDar.equals("1") -> {
                    R.drawable.trucker15ton_5_2
                }

                data[position].compressi.equals("1") -> {
                    R.drawable.trucker15ton_5_3
                }

                data[position].mosaghafChadori.equals("1") -> {
                    R.drawable.trucker15ton_5_4
                }

                data[position].mosaghafFelezi.equals("1") -> {
                    R.drawable.trucker15ton_5_5
                }

                data[position].bonker.equals("1") -> {
                    R.drawable.trucker15ton_5_7
                }

                data[position].tunker == "1" -> {
                    R.drawable.trucker15ton_5_8
                }

                data[position].yakhchalDar.equals("1") -> {
                    R.drawable.trucker15ton_5_9
                }

                else -> {
                    0
                }
            }

        } else if (data[position].tereily.equals("1")) {
            holder.vehicleCapacity.text = "کامیون تا 28 تن"
            when {
                data[position].kafi.equals("1") -> {
                    R.drawable.trucker28ton_6_1
                }

                data[position].otaghDar.equals("1") || data[position].baghalDar.equals("1") -> {
                    R.drawable.trucker28ton_6_2
                }

                data[position].compressi.equals("1") -> {
                    R.drawable.trucker28ton_6_3
                }

                data[position].mosaghafChadori.equals("1") -> {
                    R.drawable.trucker28ton_6_4
                }

                data[position].mosaghafFelezi.equals("1") -> {
                    R.drawable.trucker28ton_6_5
                }

                data[position].kamarShekan.equals("1") -> {
                    R.drawable.trucker28ton_6_6
                }

                data[position].bonker.equals("1") -> {
                    R.drawable.trucker28ton_6_7
                }

                data[position].tunker.equals("1") -> {
                    R.drawable.trucker28ton_6_7
                }

                data[position].yakhchalDar.equals("1") -> {
                    R.drawable.trucker28ton_6_8
                }

                else -> {
                    0
                }
            }
        } else {
            // When no vehicle flag is "1", the capacity text stays empty.
            0
        }
        // Receives the drawable id chosen above, or 0 when no class or body flag matched.
        holder.imageIcon.setImageResource(imageId)

        // Weight, car count and packing name are copied as they are, with no formatting.
        holder.weight.text = data[position].weight
        holder.count.text = data[position].carCount
        holder.packet.text = data[position].packingName
        // A loading date in yyyy-MM-dd form is parsed to a LocalDate, wrapped in a
        // GregorianCalendar and handed to JalaliDate. The result is shown as year, month and day
        // separated by slashes. For example, a monthValue of 3 is passed as 2.
        try {
            if (data[position].loadingDate != null) {
                // The row is made visible before parsing, because a reused holder may have had it
                // hidden by a record with no date.
                holder.hourLayout.visibility = View.VISIBLE
                val date =
                    LocalDate.parse(
                        data[position].loadingDate,
                        DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    )

                // GregorianCalendar counts months from 0, monthValue from 1.
                val jDate = JalaliDate(GregorianCalendar(date.year, date.monthValue - 1, date.dayOfMonth))
                holder.hour.text = "${jDate.getYear()} / ${jDate.getMonth()} / ${jDate.getDay()}"
                holder.titleTime.text = "زمان بارگیری"
            } else {
                // A null loading date hides the whole hour row.
                holder.hourLayout.visibility = View.GONE
            }
        } catch (e: java.time.format.DateTimeParseException) {
            // A date that does not match the pattern is printed and logged at info level under the
            // tag dateFormatter. No other exception type is caught here.
            print(e.localizedMessage.toString())
            Log.i("dateFormatter", "" + e.message)
        }
    }


    /**
     * Inflates item_finished_in_cargo with attachToRoot false, because RecyclerView adds the row
     * view itself. Every holder created here is a CargoViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CargoViewHolder {
        val inflater =
            LayoutInflater.from(parent.context).inflate(R.layout.item_finished_in_cargo, parent, false)
        return CargoViewHolder(inflater)
    }

    /**
     * Stores the given list by reference, not as a copy, and rebinds all rows.
     */
    fun setData(data: java.util.ArrayList<GetFinishedInCargoForContractor>) {
        this.data = data
        notifyDataSetChanged()
    }

    /**
     * The cast holds because onCreateViewHolder only returns CargoViewHolder instances.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindCargo(viewHolder as CargoViewHolder, position)

    }
}

/*
 * Shows a list of OTPObject items in a RecyclerView and tracks which ones the user has selected.
 * Each bound row gets the OTPObject as its container tag plus the shared click and long-click
 * listeners, so those listeners read the account from the view. Selection is stored by account id,
 * not by list position, and every change redraws the whole list so background colors follow the
 * selection.
 */
package dev.cat.coffee.authenticator

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class Rcv(private val context: Context, private val list: ArrayList<OTPObject>): RecyclerView.Adapter<Rcv.ViewHolder>() {
    /**
     * Both listeners are lateinit and are read in onBindViewHolder, so they must be set before the
     * first row is bound or binding throws.
     */
    lateinit var mOnClickListener: View.OnClickListener
    lateinit var mOnLongClickListener: View.OnLongClickListener
    /**
     * Key is the account id; the stored value is always true, so only key presence matters.
     */
    private var mSelection: HashMap<Int, Boolean> = HashMap()
    // ids of the selected accounts
    val checkedList: Set<Int>
        get() = HashSet(mSelection.keys)

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val container: LinearLayout = view.findViewById(R.id.container)
        val card: CardView = view.findViewById(R.id.card)
        val code : TextView = view.findViewById(R.id.tv_code)
        val issuer: TextView = view.findViewById(R.id.tv_issuer)
        val email: TextView = view.findViewById(R.id.tv_email)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.otp_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val temp: OTPObject = list[position]
        holder.code.text = temp.code
        holder.issuer.text = temp.issuer
        holder.email.text = temp.email
        // Lets the click listeners find which account the tapped row shows.
        holder.container.tag = temp
        holder.container.setOnClickListener(mOnClickListener)
        holder.container.setOnLongClickListener(mOnLongClickListener)
        // selection color
        if (mSelection[temp.id] != null) {
            holder.container.setBackgroundColor(Color.parseColor("#fafafa"))
        }
        else {
            holder.container.setBackgroundColor(Color.WHITE)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returns the account id so item ids stay stable when rows move.
     */
    override fun getItemId(position: Int): Long {
        return list[position].id.toLong()
    }

    /**
     * Toggles: an id already present is removed, otherwise it is added. Despite the parameter
     * names of the helpers, the value passed through is an account id.
     */
    fun check(id: Int) {
        if (isPositionChecked(id)) removeSelection(id) else setNewSelection(id, true)
    }

    /**
     * True while at least one account is selected.
     */
    fun isCheckedActive(): Boolean {
        return mSelection.isNotEmpty()
    }

    fun clearSelection() {
        mSelection.clear()
        notifyDataSetChanged()
    }

    private fun setNewSelection(position: Int, value: Boolean) {
        mSelection[position] = value
        notifyDataSetChanged()
    }

    private fun isPositionChecked(position: Int): Boolean {
        val result = mSelection[position]
        return result ?: false
    }

    private fun removeSelection(position: Int) {
        mSelection.remove(position)
        notifyDataSetChanged()
    }
}

/*
 * Displays countries as rows that show each country's name and phone code, and hands a tapped
 * row's country to the constructor callback. The owner assigns listCountry and selectItem, then
 * triggers a rebind. Binding reads both fields, so each row's check mark follows the current
 * selection.
 */
package com.garvotix.music.core.standalone.fragments.auth.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.entity.authEntities.CountriesEntity

class CountryCodesAdapter(
    private val onSelectItemClicked: (CountriesEntity.Country) -> Unit
) : RecyclerView.Adapter<CountryCodesAdapter.ViewHolder>() {


    /**
     * Starts as an empty list, so getItemCount returns 0 until the owner assigns a list.
     */
    var listCountry: List<CountriesEntity.Country> = arrayOf<CountriesEntity.Country>().filterNotNull()
    /**
     * Each bound row is compared with this value using ==, so only rows equal to it show the check
     * mark.
     */
    var selectItem: CountriesEntity.Country? = null


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textCountry: TextView = itemView.findViewById(R.id.text_country)
        val textCode: TextView = itemView.findViewById(R.id.text_country_code)
        val imageSelectCountry: ImageButton = itemView.findViewById(R.id.select_country_code)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_auth_country_code, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textCountry.text = listCountry[position].name
        holder.textCode.text = listCountry[position].phone_code
        holder.itemView.setOnClickListener {
            // Reads the list at click time, using the position captured when the row was bound.
            onSelectItemClicked.invoke(listCountry[position])
        }

        // The check mark is only updated once a country has been selected
        selectItem?.let { select ->
            if (select == listCountry[position]) holder.imageSelectCountry.visibility = View.VISIBLE
            else holder.imageSelectCountry.visibility = View.GONE
        }
    }

    /**
     * The row count is the size of whichever list was last assigned to listCountry.
     */
    override fun getItemCount(): Int { return listCountry.size }
}

/*
 * Shows a home-screen tile with the current weather for a stored zip code, sized from the width
 * and height passed to newInstance. onCreate reads the zip code and the size arguments.
 * onViewCreated applies tablet or phone sizing, wires the zip editor and starts updateWeather,
 * which fetches conditions and alerts on the IO dispatcher and then runs updateWeatherUI on the
 * main thread. Tapping the city row swaps the city label for a five-digit zip field, and
 * confirming a full zip saves it, collapses the field and fetches again.
 */
package com.quavazo.mynews360

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.quavazo.mynews360.api.Weather
import com.quavazo.mynews360.api.WeatherAlert
import com.quavazo.mynews360.databinding.FragmentWeatherBlockBinding
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherBlock : HomeScreenFragment() {

    /**
     * Backing field for the view binding; it is set in onCreateView and cleared in onDetach, so
     * reading binding outside that window throws.
     */
    private var _binding: FragmentWeatherBlockBinding? = null
    private val binding get() = _binding!!

    /**
     * Last fetched conditions; null makes updateWeatherUI show the unavailable state and makes a
     * tile click report false.
     */
    private var _weather: Weather? = null
    private var height = 0
    private var width = 0
    private var _weatherAlerts = ArrayList<WeatherAlert>()
    private val DEGREE_SYMBOL = '\u00B0'
    /**
     * Zip code used by every fetch; it is loaded from PortalSettings in onCreate and replaced when
     * the user confirms a new one.
     */
    private var zipCode = ""

    companion object {
        @JvmStatic
        fun newInstance(height: Int, width: Int): WeatherBlock {
            val fragment = WeatherBlock()
            val args = Bundle()
            args.putInt("height", height)
            args.putInt("width", width)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        zipCode = PortalSettings.getZipCode()

        // With no arguments, width and height stay 0, so the layout params set in onViewCreated
        // give a zero-sized view.
        arguments?.let {
            width = it.getInt("width")
            height = it.getInt("height")
        }
    }

    override fun onDetach()
    {
        super.onDetach()
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWeatherBlockBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forces the tile to the exact pixel size given to newInstance.
        view.layoutParams = LinearLayout.LayoutParams(width, height)

        if(Device.isTablet() == true) {
            // Converts -4 dp to pixels and divides by 100 to get a guideline fraction; at a
            // density of 2 this is -8 px, giving -0.08.
            binding.imageTop.setGuidelinePercent(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -4F, resources.displayMetrics) / 100)
            binding.imageLeft.setGuidelinePercent(0.35f)
            var layoutParams = binding.imWeather.layoutParams
            // On tablets the icon takes 80% of the tile, so a 300 x 200 tile gives a 240 x 160
            // icon.
            layoutParams.width = (width * 0.80).toInt()
            layoutParams.height = (height * 0.80).toInt()
            binding.imWeather.layoutParams = layoutParams

            TextViewCompat.setTextAppearance(binding.txAlerts, (android.R.style.TextAppearance_DeviceDefault_Large))
            binding.txTemp.textSize = 81F
            binding.tempTop.setGuidelinePercent(0.55f)
        }
        else {
            binding.imageTop.setGuidelinePercent(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3F, resources.displayMetrics) / 100)
            binding.imageLeft.setGuidelinePercent(0.60f)

            var layoutParams = binding.imWeather.layoutParams
            // On phones the icon takes half the tile, so a 300 x 200 tile gives a 150 x 100 icon.
            layoutParams.width = (width * 0.50).toInt()
            layoutParams.height = (height * 0.50).toInt()
            binding.imWeather.layoutParams = layoutParams

            TextViewCompat.setTextAppearance(binding.txAlerts, (android.R.style.TextAppearance_DeviceDefault_Medium))
        }

        binding.txAlerts.setTextColor(Color.WHITE)
        binding.txCityName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        binding.llZip.visibility = View.GONE
        binding.edtxZip.inputType = InputType.TYPE_CLASS_NUMBER
        binding.edtxZip.setHint("44720")
        binding.edtxZip.setHintTextColor(Color.parseColor("#00FFFFFF"))
        binding.edtxZip.isSingleLine = true
        // Caps input at five characters; together with the length check in the Done handler, only
        // exactly five digits are accepted.
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = InputFilter.LengthFilter(5)
        binding.edtxZip.filters = FilterArray
        binding.edtxZip.imeOptions = EditorInfo.IME_ACTION_DONE
        binding.edtxZip.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Fewer than five digits shows an alert and leaves the editor open; the dialog is
                // built only while the fragment has an activity.
                if (binding.edtxZip.text.toString().length < 5) {
                    val builder = if (activity != null) {AlertDialog.Builder(requireActivity())} else {null}

                    builder?.setMessage("Requires valid zipcode")
                        ?.setTitle("Alert")
                        ?.setPositiveButton("Ok") { _, _ ->
                        }
                    builder?.create()?.show()
                } else {
                    zipCode = binding.edtxZip.text.toString()
                    PortalSettings.setZipCode(zipCode)
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(binding.mainLayout)
                    // Returns the city row to wrap-content height, undoing the stretch applied
                    // when the editor was opened.
                    constraintSet.constrainHeight(R.id.llCityName, ConstraintSet.WRAP_CONTENT)
                    constraintSet.applyTo(binding.mainLayout)
                    binding.llZip.visibility = View.GONE
                    val softKeyboard = MyNewsActivity.getLastLoaded().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    softKeyboard.hideSoftInputFromWindow(binding.edtxZip.windowToken, 0)
                    // Fetches again with the new zip. txCityName becomes visible again only when
                    // updateWeatherUI finds weather, and stays hidden otherwise.
                    updateWeather()
                }
                // Returning true consumes the Done action, so the keyboard's default handling does
                // not run.
                handled = true
            }
            handled
        }

        binding.imgGear.setImageResource(R.drawable.gear)

        view.setOnClickListener {
            // Reports true only when weather has loaded and the zip editor is closed, so taps
            // while editing or with no data pass false.
            listener?.onWeatherBlockClicked(_weather != null && binding.llZip.visibility == View.GONE)
        }

        binding.llCityName.setOnClickListener {
            var softKeyboard = MyNewsActivity.getLastLoaded().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Toggles the editor: when it is hidden, stretch the city row, prefill and select the
            // current zip, focus the field and show the keyboard; otherwise collapse the row,
            // restore the city label and hide the keyboard.
            if (binding.llZip.visibility == View.GONE) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.mainLayout)
                constraintSet.constrainHeight(R.id.llCityName, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.applyTo(binding.mainLayout)
                binding.edtxZip.setText(zipCode)
                binding.llZip.visibility = View.VISIBLE
                binding.txCityName.visibility = View.GONE
                binding.edtxZip.selectAll()
                binding.edtxZip.requestFocus()
                softKeyboard?.showSoftInput(binding.edtxZip, InputMethodManager.SHOW_IMPLICIT)
            }
            else{
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.mainLayout)
                constraintSet.constrainHeight(R.id.llCityName, ConstraintSet.WRAP_CONTENT)
                constraintSet.applyTo(binding.mainLayout)
                binding.llZip.visibility = View.GONE
                binding.txCityName.visibility = View.VISIBLE
                softKeyboard?.hideSoftInputFromWindow(binding.edtxZip.windowToken, 0)
            }
        }

        // The first fetch starts only after all listeners are attached.
        updateWeather()
    }

    fun updateWeather() {
        // Network calls run on the IO dispatcher inside the fragment's lifecycle scope, so the
        // coroutine is cancelled when the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            _weather = Weather.getCurrentConditions(zipCode)
            _weatherAlerts = WeatherAlert.getAlertByZip(zipCode)
            // Registers the zip code for alerts against the current user and device after both
            // fetches; the result is not used here.
            WeatherAlert.updateZipCodeForWeatherAlerts(zipCode, User.getUserId(), Device.getDeviceId() )

            // View changes must happen on the main thread, so the UI update switches back there.
            withContext(Dispatchers.Main) {
                updateWeatherUI()
            }
        }
    }

    fun updateWeatherUI() {
        // In legacy mode, or with weather disabled, the views stay untouched whatever was fetched.
        if (MyNewsApp.inLegacyMode() || Weather.isEnabled() == false) {
            return;
        }

        if (_weather != null) {
            weatherAvailable()
            // Maps the icon code to a drawable name through hmWeatherIcons and lowercases it with
            // a fixed locale, so the resource lookup does not depend on the device language.
            binding.imWeather.setImageResource(Utils.getDrawableId(Weather.hmWeatherIcons.get(_weather!!.icon)?.lowercase(Locale.ROOT)))
            // Rounds to the nearest whole degree, so 71.5 becomes 72 and is shown as 72°.
            binding.txTemp.text = "" + Math.round(_weather!!.temp) + DEGREE_SYMBOL
            binding.currentConditions.text = _weather!!.description
            // Shows either the city name from the response or the raw zip code, depending on the
            // app setting.
            if (MyNewsApp.ShowWeatherCity()) {
                binding.txCityName.text = _weather!!.name
            } else {
                binding.txCityName.text = zipCode
            }

            binding.txCityName.visibility = View.VISIBLE
            // weatherAvailable has just made txAlerts visible, so this branch sets its final
            // state: the alert count, or hidden when there are no alerts.
            if (_weatherAlerts.size > 0) {
                binding.txAlerts.text = _weatherAlerts.size.toString()
                binding.txAlerts.visibility = View.VISIBLE
            } else {
                binding.txAlerts.visibility = View.GONE
            }
        } else {
            weatherUnavailable()
        }
    }

    /**
     * Hides everything except the conditions text, which carries the unavailable message.
     */
    private fun weatherUnavailable() {
        binding.imWeather.visibility = View.GONE
        binding.txTemp.visibility = View.GONE

        binding.currentConditions.visibility = View.VISIBLE
        binding.currentConditions.text = resources.getString(R.string.WeatherUnavailable)

        binding.txCityName.visibility = View.GONE
        binding.txAlerts.visibility = View.GONE
    }

    private fun weatherAvailable() {
        binding.imWeather.visibility = View.VISIBLE
        binding.txTemp.visibility = View.VISIBLE
        binding.currentConditions.visibility = View.VISIBLE
        binding.txCityName.visibility = View.VISIBLE
        binding.txAlerts.visibility = View.VISIBLE
    }
}

/*
 * Benchmarks contact lookup from a developer screen: it runs AsusAsyncQueryContactsTask for the
 * typed number as many times as the times field says, one query at a time. A result counts as a
 * success when the returned name equals the typed name. Each query gets its own ResultListener,
 * which measures elapsed time and calls recordExecution. That method updates the statistics,
 * clears the in-flight guard and chains runNextQuery, so the start button only has to start the
 * first query. Statistics fields are observable delegates that redraw their views on every
 * assignment.
 */
package com.teltario.asusincallui.develop

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.teltario.asusincallui.CallerInfo
import com.teltario.asusincallui.R
import com.teltario.asusincallui.async.AsusAsyncQueryContactsTask
import kotlin.properties.Delegates

@SuppressLint("SetTextI18n")
class ContactsProviderTestActivity : com.teltario.asusincallui.BaseActivity() {
    private val numberInput by lazy { requireViewById<EditText>(R.id.number) }
    private val nameInput by lazy { requireViewById<EditText>(R.id.name) }
    private val timesInput by lazy { requireViewById<EditText>(R.id.times) }
    private val resultText by lazy { requireViewById<TextView>(R.id.result) }
    private val executeTimeText by lazy { requireViewById<TextView>(R.id.executeTime) }
    private val executeTimeAverageText by lazy { requireViewById<TextView>(R.id.executeTimeAverage) }
    private val executeTimeMaxText by lazy { requireViewById<TextView>(R.id.executeTimeMax) }
    private val executeTimeMinText by lazy { requireViewById<TextView>(R.id.executeTimeMin) }
    private val startButton by lazy { requireViewById<Button>(R.id.start) }
    private val clearButton by lazy { requireViewById<Button>(R.id.clear) }
    private val successView by lazy { requireViewById<View>(R.id.resultSuccess) }
    private val failedView by lazy { requireViewById<View>(R.id.resultFailed) }

    /**
     * Shows the running total of all recorded query times, not the last one.
     */
    private var executeTimeTotal by Delegates.observable(0L) { _, _, newValue ->
        executeTimeText.text = "$newValue ms"
    }
    private var executeTimeAverage by Delegates.observable(0L) { _, _, newValue ->
        executeTimeAverageText.text = "$newValue ms"
    }
    /**
     * A negative value marks "nothing measured yet" and is shown as "-", and resetCounters sets -1
     * for this.
     */
    private var executeTimeMin by Delegates.observable(0L) { _, _, newValue ->
        executeTimeMinText.text = if (newValue < 0) "-" else "$newValue ms"
    }
    private var executeTimeMax by Delegates.observable(0L) { _, _, newValue ->
        executeTimeMaxText.text = if (newValue < 0) "-" else "$newValue ms"
    }
    /**
     * A change to either counter redraws the result text and bar weights.
     */
    private var countSuccess by Delegates.observable(0L) { _, _, _ -> updateProgressBars() }
    private var countFailed by Delegates.observable(0L) { _, _, _ -> updateProgressBars() }
    private val numberText: String inline get() = numberInput.text.toString()
    private val nameText: String inline get() = nameInput.text.toString()
    private var timesValue
        /**
         * Empty or non-numeric input reads as -1, which runNextQuery treats as exhausted. The
         * setter writes back to the field, so it shows the remaining runs.
         */
        inline get() = timesInput.text.toString().toLongOrNull() ?: -1
        set(value) = timesInput.setText(value.toString())
    /**
     * Keeps at most one query outstanding; it is set before a query starts and cleared in
     * recordExecution.
     */
    private var queryInFlight = false

    private fun runNextQuery() {
        // Example: with times 3, selected and idle, the field becomes 2 and one query starts. If
        // it is stopped or a query is pending with runs left, nothing happens.
        if (timesValue > 0 && startButton.isSelected && !queryInFlight) {
            queryInFlight = true
            timesValue--
            AsusAsyncQueryContactsTask.startQuery(
                applicationContext,
                numberText,
                true,
                ResultListener(),
                null,
                null,
                0
            )
        } else if (timesValue <= 0) {
            // Reached when the count ran out or the input was not a number, which resets the
            // button.
            stopTest()
        }
    }

    private fun recordExecution(executeTime: Long, resultName: String?) {
        executeTimeTotal += executeTime
        // Example: min at -1 and a first time of 40 gives 40, and a later 30 lowers it to 30.
        if (executeTimeMin < 0 || executeTimeMin > executeTime) executeTimeMin = executeTime
        if (executeTimeMax < 0 || executeTimeMax < executeTime) executeTimeMax = executeTime
        // nameText is never null, so a missing caller name always counts as a failure.
        if (resultName == nameText) {
            countSuccess++
        } else {
            countFailed++
        }
        val count = countSuccess + countFailed
        // Integer division truncates, e.g. a total of 250 ms over 3 queries shows 83 ms.
        executeTimeAverage = if (count > 0) executeTimeTotal / count else 0
        // Must be cleared before runNextQuery, which refuses to start while a query is in flight.
        queryInFlight = false
        runNextQuery()
    }

    private fun onStartButtonClick(view: View) {
        toggleTest()
    }

    private fun onClearButtonClick(view: View) {
        resetCounters()
    }

    private fun startTest() {
        with(startButton) {
            // Selected is set first because runNextQuery only starts a query when the button is
            // selected.
            isSelected = true
            text = "Stop"
            runNextQuery()
        }
    }

    /**
     * Only flips the button, so a pending query still completes and is recorded, but no further
     * query starts.
     */
    private fun stopTest() {
        with(startButton) {
            isSelected = false
            text = "Start"
        }
    }

    private fun toggleTest() {
        if (startButton.isSelected) stopTest() else startTest()
    }

    private fun updateProgressBars() {
        val count = countSuccess + countFailed
        if (count > 0) {
            resultText.text = "$countSuccess/$count"
            successView.layoutParams = (successView.layoutParams as LinearLayout.LayoutParams).also {
                // Example: 3 successes and 1 failure give weights 0.75 and 0.25. Reassigning
                // layoutParams makes the new weight take effect.
                it.weight = countSuccess.toFloat() / count.toFloat()
            }
            failedView.layoutParams = (failedView.layoutParams as LinearLayout.LayoutParams).also {
                it.weight = countFailed.toFloat() / count.toFloat()
            }
        } else {
            // With no results the weights are set to 0 instead of dividing by a zero count.
            resultText.text = "0/0"
            successView.layoutParams = (successView.layoutParams as LinearLayout.LayoutParams).also {
                it.weight = 0f
            }
            failedView.layoutParams = (failedView.layoutParams as LinearLayout.LayoutParams).also {
                it.weight = 0f
            }
        }
    }

    /**
     * Clears statistics only. The times field and any running test are left as they are.
     */
    private fun resetCounters() {
        countSuccess = 0
        countFailed = 0
        executeTimeTotal = 0
        executeTimeAverage = 0
        executeTimeMin = -1
        executeTimeMax = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_develop_contacts_provider_test)
        startButton.setOnClickListener(::onStartButtonClick)
        clearButton.setOnClickListener(::onClearButtonClick)
        // Keeps the screen on and shows the activity over the lock screen during long test runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setShowWhenLocked(true)
        // Assigning every statistic here fires the observers, so the views show their initial
        // values.
        resetCounters()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class ResultListener : AsusAsyncQueryContactsTask.OnQueryCompleteListener {
        /**
         * A new listener is built as an argument to each startQuery call, so this time is taken
         * just before that query is started.
         */
        private val startTime = SystemClock.elapsedRealtime()
        override fun onQueryComplete(callerInfo: CallerInfo?, saveToHistory: Boolean) {
            recordExecution(
                SystemClock.elapsedRealtime() - startTime,
                callerInfo?.name
            )
        }
    }
}

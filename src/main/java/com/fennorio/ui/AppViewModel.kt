/*
 * Keeps the state for every screen as pairs of a mutable _x flow and a read-only view of it. Most
 * values are restored from the fennorio_prefs SharedPreferences at construction and written back
 * by the setter that changes them, with lists going through save and load as Gson JSON. Report
 * analysis runs in viewModelScope with isAnalyzing set around it, and parsePrescriptionJson turns
 * a prescription answer into medicines, lab tests and AI-tagged reminders. History, payments and
 * reminders change by replacing the whole list and saving it. Chat replies stream from a Gemini
 * model, and a per-user Firestore document holds the one live session id; when that id changes,
 * forceLogoutEvent is raised.
 */
package com.fennorio.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fennorio.data.ChatMessage
import com.fennorio.data.ScanReport
import com.fennorio.data.Transaction
import com.fennorio.ui.screens.Medicine as Reminder
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.content
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The app's state for every screen. What has to outlast a restart is kept in the fennorio_prefs
 * SharedPreferences, lists as Gson JSON.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    data class Medicine(val name: String, @SerializedName("estimated_cost_inr") val estimatedCost: Int)
    data class LabTest(val name: String, @SerializedName("estimated_cost_inr") val estimatedCost: Int)

    companion object {
        /** The keys the analysis tries in turn: the one the user saved, none before that. */
        val API_KEYS = mutableListOf<String>()
        const val TAG_AI = "AI"
        const val TAG_MANUAL = "Manual"
        /**
         * Used only when free_scans_left has never been saved.
         */
        const val FREE_SCANS = 3
        /**
         * Declared as Long so that days * DAY_MS is computed in Long: 30 days is 2,592,000,000 ms,
         * more than an Int can hold.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }

    private val prefs = application.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    val _analysisResult = MutableStateFlow<String?>(null)
    val analysisResult: StateFlow<String?> = _analysisResult
    val _isAnalyzing = MutableStateFlow(false)
    val isAnalyzing: StateFlow<Boolean> = _isAnalyzing
    val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages
    /**
     * getString is nullable in Kotlin even with a default, hence the ?: fallback here and on the
     * other string preferences.
     */
    val _apiKey = MutableStateFlow(prefs.getString("api_key", "") ?: "")
    val apiKey: StateFlow<String> = _apiKey
    val _scanMode = MutableStateFlow("Document Report")
    val scanMode: StateFlow<String> = _scanMode
    val _selectedMember = MutableStateFlow(prefs.getString("selected_member", "Self") ?: "Self")
    val selectedMember: StateFlow<String> = _selectedMember
    /**
     * The first three members are built in and never stored. Only names added later are saved
     * under family_members, and addFamilyMember drops these three again before saving.
     */
    private val _familyMembers = MutableStateFlow(listOf("Self", "Mom", "Dad") + load("family_members", object : TypeToken<List<String>>() {}))
    val familyMembers: StateFlow<List<String>> = _familyMembers
    val _selectedLanguage = MutableStateFlow(prefs.getString("selected_language", "English") ?: "English")
    val selectedLanguage: StateFlow<String> = _selectedLanguage
    val _currentPatientName = MutableStateFlow<String?>(null)
    val currentPatientName: StateFlow<String?> = _currentPatientName
    val _currentScannedImages = MutableStateFlow<List<Bitmap>>(emptyList())
    val currentScannedImages: StateFlow<List<Bitmap>> = _currentScannedImages
    val _lastScannedImage = MutableStateFlow<Bitmap?>(null)
    val lastScannedImage: StateFlow<Bitmap?> = _lastScannedImage
    private val _currentReportImageUrls = MutableStateFlow<List<String>>(emptyList())
    val currentReportImageUrls: StateFlow<List<String>> = _currentReportImageUrls
    val _medicines = MutableStateFlow<List<Medicine>>(emptyList())
    val medicines: StateFlow<List<Medicine>> = _medicines
    val _labTests = MutableStateFlow<List<LabTest>>(emptyList())
    val labTests: StateFlow<List<LabTest>> = _labTests
    val _isPremium = MutableStateFlow(prefs.getBoolean("is_premium", false))
    val isPremium: StateFlow<Boolean> = _isPremium
    private val _premiumExpiry = MutableStateFlow(prefs.getLong("premium_expiry", 0L))
    val premiumExpiry: StateFlow<Long> = _premiumExpiry
    private val _freeScansLeft = MutableStateFlow(prefs.getInt("free_scans_left", FREE_SCANS))
    val freeScansLeft: StateFlow<Int> = _freeScansLeft
    private val _hasUsedFreeCtScan = MutableStateFlow(prefs.getBoolean("has_used_free_ct_scan", false))
    val hasUsedFreeCtScan: StateFlow<Boolean> = _hasUsedFreeCtScan
    val _verificationError = MutableStateFlow(false)
    private val _forceLogoutEvent = MutableStateFlow(false)
    val forceLogoutEvent: StateFlow<Boolean> = _forceLogoutEvent
    private val _userName = MutableStateFlow(prefs.getString("user_name", "") ?: "")
    val userName: StateFlow<String> = _userName
    private val _userEmail = MutableStateFlow(prefs.getString("user_email", "") ?: "")
    val userEmail: StateFlow<String> = _userEmail
    private val _profilePicUri = MutableStateFlow(prefs.getString("profile_pic_uri", null))
    val profilePicUri: StateFlow<String?> = _profilePicUri
    private val _isDarkTheme = MutableStateFlow(prefs.getBoolean("is_dark_theme", true))
    val isDarkTheme: StateFlow<Boolean> = _isDarkTheme
    /**
     * load falls back to an empty list when the key is absent or its JSON does not parse, so a
     * corrupt entry starts the list empty instead of failing construction.
     */
    private val _history = MutableStateFlow(load("scan_history", ScanReportListTypeToken()))
    val history: StateFlow<List<ScanReport>> = _history
    private val _transactions = MutableStateFlow(load("transactions", TransactionListTypeToken()))
    val transactions: StateFlow<List<Transaction>> = _transactions
    private val _reminders = MutableStateFlow(load("reminders", object : TypeToken<List<Reminder>>() {}))
    val reminders: StateFlow<List<Reminder>> = _reminders
    /**
     * Set by openReport, and updateCurrentReport edits the history entry with this id. While it is
     * null no entry matches, so that call changes nothing but still saves.
     */
    var _currentHistoryId: String? = null
    var _currentKeyIndex = 0

    private var sessionUid: String? = null
    private var sessionRegistration: ListenerRegistration? = null

    /**
     * The saved key is put back into the shared API_KEYS, and premium is cleared if its expiry
     * passed while the app was closed. The session watch resumes only when a user is signed in and
     * a session id was saved.
     */
    init {
        API_KEYS.clear()
        if (_apiKey.value.isNotBlank()) API_KEYS.add(_apiKey.value)
        checkPremiumExpiry()
        val user = FirebaseAuth.getInstance().currentUser
        val savedSession = prefs.getString("session_id", null)
        if (user != null && savedSession != null) watchSession(user.uid, savedSession)
    }

    private fun <T> load(key: String, token: TypeToken<List<T>>): List<T> =
        prefs.getString(key, null)?.let { runCatching { gson.fromJson<List<T>>(it, token.type) }.getOrNull() } ?: emptyList()

    private fun save(key: String, value: Any) = prefs.edit().putString(key, gson.toJson(value)).apply()

    /**
     * Gives the day, short month name, year and 12-hour time with an AM/PM marker in the device
     * locale; history and payment dates are stored as this text.
     */
    private fun now() = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date())

    fun analyzeReport(bitmaps: List<Bitmap>) {
        // Set before the coroutine starts, so the screen shows the pages and the busy state at
        // once.
        _currentScannedImages.value = bitmaps
        _lastScannedImage.value = bitmaps.firstOrNull()
        _verificationError.value = false
        _isAnalyzing.value = true
        viewModelScope.launch {
            try {
                analyzeReportBlock(bitmaps)
            } catch (e: Exception) {
                // Any exception from the analysis becomes an "Error:" text in analysisResult, and
                // finally clears isAnalyzing on success or failure alike.
                _analysisResult.value = "Error: ${e.message}"
            } finally {
                _isAnalyzing.value = false
            }
        }
    }

    /** Reads the ```json block of a prescription answer; a block that does not parse leaves both lists empty. */
    fun parsePrescriptionJson(text: String) {
        try {
            // Takes the text between the first ```json and the next ```. Without such a block, the
            // exception sends control to the catch, which empties both lists.
            val json = Regex("```json([\\s\\S]*?)```").find(text)?.groupValues?.get(1) ?: throw IllegalArgumentException("no JSON block")
            val root = JsonParser.parseString(json).asJsonObject
            val medicineArray = root.getAsJsonArray("medicines") ?: JsonArray()
            val medicines: List<Medicine> = gson.fromJson(medicineArray, MedicineListTypeToken().type)
            val labTests: List<LabTest> = gson.fromJson(root.getAsJsonArray("lab_tests") ?: JsonArray(), LabTestListTypeToken().type)
            // Each medicines entry also becomes a reminder from its name and its schedule (empty
            // when absent), tagged AI. An entry without a name throws, and because setReminders
            // runs last, a failure at any step adds no reminder.
            val added = medicineArray.map { Reminder(it.asJsonObject.get("name").asString, it.asJsonObject.get("schedule")?.asString ?: "", TAG_AI) }
            _medicines.value = medicines
            _labTests.value = labTests
            setReminders(_reminders.value + added)
        } catch (e: Exception) {
            _medicines.value = emptyList()
            _labTests.value = emptyList()
        }
    }

    fun saveReportToHistory(id: String, title: String, summary: String, filePaths: List<String>) {
        val report = ScanReport(id, title, now(), summary, filePaths, _currentPatientName.value ?: "Unknown")
        // New reports go first, so the history reads newest first; a missing patient name is saved
        // as Unknown.
        _history.value = listOf(report) + _history.value
        save("scan_history", _history.value)
    }

    fun openReport(report: ScanReport) {
        _currentHistoryId = report.id
        _analysisResult.value = report.summary
        _currentPatientName.value = report.patientName
        // Medicines and lab tests are not stored with a report, so opening one clears those left
        // from the previous analysis.
        _medicines.value = emptyList()
        _labTests.value = emptyList()
        _currentReportImageUrls.value = report.imagePaths
        loadReport(report.imagePaths)
    }

    private fun updateReport(id: String?, change: (ScanReport) -> ScanReport) {
        // Every entry with the id is replaced; when none matches, the list is unchanged but saved
        // again.
        _history.value = _history.value.map { if (it.id == id) change(it) else it }
        save("scan_history", _history.value)
    }

    fun renameReport(id: String, newTitle: String) = updateReport(id) { it.copy(title = newTitle) }

    fun deleteReport(id: String) {
        // The page files are removed before the entry. A file that cannot be deleted does not stop
        // the entry's removal.
        _history.value.find { it.id == id }?.imagePaths?.forEach { java.io.File(it).delete() }
        _history.value = _history.value.filterNot { it.id == id }
        save("scan_history", _history.value)
    }

    /** Writes corrections made on the Results screen into the saved entry of the current report. */
    fun updateCurrentReport(nameCorrected: String? = null, medicinesCorrectedText: String? = null) = updateReport(_currentHistoryId) { report ->
        var summary = report.summary
        if (medicinesCorrectedText != null) {
            // The block from MEDICINES PRESCRIBED: up to TOTAL ESTIMATED COST: is replaced. For
            // example, "MEDICINES PRESCRIBED:\n-A\n\nTOTAL ESTIMATED COST: 100" with text B
            // becomes "MEDICINES PRESCRIBED:\n-B\n\nTOTAL ESTIMATED COST: 100". If either header
            // is missing, the trimmed section is appended after a blank line.
            val section = "MEDICINES PRESCRIBED:\n-$medicinesCorrectedText\n\n"
            val start = summary.indexOf("MEDICINES PRESCRIBED:")
            val end = summary.indexOf("TOTAL ESTIMATED COST:", start.coerceAtLeast(0))
            summary = if (start >= 0 && end > start) summary.replaceRange(start, end, section) else "$summary\n\n${section.trim()}"
        }
        val name = nameCorrected ?: report.patientName
        // The title follows a rename only when it ends with " of " plus the old name: "Report of
        // Self" renamed to Mom becomes "Report of Mom". Other titles stay as they are.
        val title = if (report.title.endsWith(" of ${report.patientName}")) report.title.removeSuffix(report.patientName) + name else report.title
        report.copy(title = title, summary = summary, patientName = name)
    }

    fun setPatientName(name: String) { _currentPatientName.value = name }

    fun updateMedicines(list: List<Medicine>) { _medicines.value = list }

    fun setScanMode(mode: String) { _scanMode.value = mode }

    fun decrementFreeScans() {
        // Never goes below zero: at 0, a further call still saves 0.
        _freeScansLeft.value = (_freeScansLeft.value - 1).coerceAtLeast(0)
        prefs.edit().putInt("free_scans_left", _freeScansLeft.value).apply()
    }

    fun checkPremiumExpiry() {
        // An expiry equal to the current time already counts as expired.
        if (_isPremium.value && System.currentTimeMillis() >= _premiumExpiry.value) {
            _isPremium.value = false
            prefs.edit().putBoolean("is_premium", false).apply()
        }
    }

    fun activatePremium(days: Int) {
        // The period starts now, replacing any remaining premium time rather than adding to it.
        _premiumExpiry.value = System.currentTimeMillis() + days * DAY_MS
        _isPremium.value = true
        prefs.edit().putBoolean("is_premium", true).putLong("premium_expiry", _premiumExpiry.value).apply()
    }

    fun markFreeCtScanUsed() {
        _hasUsedFreeCtScan.value = true
        prefs.edit().putBoolean("has_used_free_ct_scan", true).apply()
    }

    fun addTransaction(amount: String, description: String) {
        // Ids are strictly increasing. With a newest id of 1000 and a clock reading of 1000 or
        // less, the new id is 1001, so two payments in the same millisecond still get different
        // ids.
        val id = maxOf(System.currentTimeMillis(), (_transactions.value.maxOfOrNull { it.id } ?: 0L) + 1)
        _transactions.value = (_transactions.value + Transaction(id, amount, description, now())).sortedWith(TransactionIdComparator())
        save("transactions", _transactions.value)
    }

    private fun setReminders(list: List<Reminder>) {
        // distinct keeps the first of any entries that compare equal.
        _reminders.value = list.distinct()
        save("reminders", _reminders.value)
    }

    fun addReminder(name: String, time: String) {
        // Blank names are ignored; reminders added here are tagged Manual.
        if (name.isNotBlank()) setReminders(_reminders.value + Reminder(name, time, TAG_MANUAL))
    }

    /**
     * Reminders are matched by name and time together, so only the one at that time changes;
     * deleteMedicine matches the same way.
     */
    fun renameReminder(oldName: String, time: String, newName: String) =
        setReminders(_reminders.value.map { if (it.name == oldName && it.time == time) it.copy(name = newName) else it })

    fun deleteMedicine(name: String, time: String) =
        setReminders(_reminders.value.filterNot { it.name == name && it.time == time })

    fun sendChatMessage(text: String) {
        if (text.isBlank()) return
        // The question is shown before the key check, so it stays visible above the error reply.
        _chatMessages.value = _chatMessages.value + ChatMessage(text, true)
        // The chat uses the saved key directly, not API_KEYS.
        val key = _apiKey.value
        if (key.isBlank()) {
            _chatMessages.value = _chatMessages.value + ChatMessage("Error: Please enter a API Key in the Profile Screen.", false)
            return
        }
        viewModelScope.launch {
            try {
                val prompt = "You are an AI doctor assistant. Answer concisely and simply in ${_selectedLanguage.value}.\n\nUser question: $text"
                // The reply is streamed, and each chunk goes to ChatMessageCollector along with
                // this view model, a boolean box starting true and a string box starting empty. A
                // failure at any point appends a Server Error message.
                GenerativeModel(modelName = "gemini-3.5-flash", apiKey = key)
                    .generateContentStream(content { text(prompt) })
                    .collect(ChatMessageCollector(Ref.BooleanRef().apply { element = true }, this@AppViewModel, Ref.ObjectRef<String>().apply { element = "" }))
            } catch (e: Exception) {
                _chatMessages.value = _chatMessages.value + ChatMessage("Server Error: ${e.message}", false)
            }
        }
    }

    fun setUserProfile(name: String, email: String) {
        _userName.value = name
        _userEmail.value = email
        prefs.edit().putString("user_name", name).putString("user_email", email).apply()
        // Saving the profile also starts a session for the signed-in account.
        startSession()
    }

    fun setProfilePicUri(uri: String) {
        _profilePicUri.value = uri
        prefs.edit().putString("profile_pic_uri", uri).apply()
    }

    fun setLanguage(language: String) {
        _selectedLanguage.value = language
        prefs.edit().putString("selected_language", language).apply()
    }

    fun setSelectedMember(member: String) {
        _selectedMember.value = member
        prefs.edit().putString("selected_member", member).apply()
    }

    fun addFamilyMember(name: String) {
        if (name.isBlank() || name in _familyMembers.value) return
        _familyMembers.value = _familyMembers.value + name
        save("family_members", _familyMembers.value.drop(3))
    }

    fun setApiKey(key: String) {
        _apiKey.value = key
        API_KEYS.clear()
        if (key.isNotBlank()) API_KEYS.add(key)
        _currentKeyIndex = 0
        prefs.edit().putString("api_key", key).apply()
    }

    /** MainActivity listens for is_dark_theme and recolours the app at once. */
    fun setDarkTheme(dark: Boolean) {
        _isDarkTheme.value = dark
        prefs.edit().putBoolean("is_dark_theme", dark).apply()
    }

    /** A sign-in writes a new session id for the account; a sign-in elsewhere replaces it and forces this one out. */
    private fun startSession() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // This account is already being watched, so no new session id is written.
        if (uid == sessionUid) return
        val sessionId = UUID.randomUUID().toString()
        prefs.edit().putString("session_id", sessionId).apply()
        // set replaces the whole users/<uid> document with just the new id. A device watching that
        // document with an older id then sees the change.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("sessionId" to sessionId))
        watchSession(uid, sessionId)
    }

    private fun watchSession(uid: String, sessionId: String) {
        // Only one listener is kept; any earlier one is removed first.
        sessionRegistration?.remove()
        sessionUid = uid
        sessionRegistration = FirebaseFirestore.getInstance().collection("users").document(uid)
            .addSnapshotListener { snapshot, _ ->
                val current = snapshot?.getString("sessionId")
                // A missing snapshot, a read error or a document without sessionId is ignored.
                // Only a different id raises the event, which stays true until resetLogoutEvent.
                if (current != null && current != sessionId) _forceLogoutEvent.value = true
            }
    }

    fun handleLogout() {
        // The listener is removed before signOut. History, payments, reminders, premium state and
        // the API key stay stored.
        sessionRegistration?.remove()
        sessionRegistration = null
        sessionUid = null
        FirebaseAuth.getInstance().signOut()
        _userName.value = ""
        _userEmail.value = ""
        _profilePicUri.value = null
        _chatMessages.value = emptyList()
        prefs.edit().remove("session_id").remove("user_name").remove("user_email").remove("profile_pic_uri").apply()
    }

    fun resetLogoutEvent() { _forceLogoutEvent.value = false }

    override fun onCleared() {
        // Stops the Firestore listener when the view model is discarded.
        sessionRegistration?.remove()
    }
}

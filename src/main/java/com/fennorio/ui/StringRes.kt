/*
 * Translates a fixed set of UI strings by exact lookup in a Hindi table built inside the function.
 * Anything it cannot translate comes back unchanged.
 */
package com.fennorio.ui

fun String.translate(targetLanguage: String): String {
    // English returns the receiver at once, so the map is not built.
    if (targetLanguage == "English") return this
    // The map is rebuilt on every non-English call. Keys must match exactly, including case,
    // punctuation and trailing spaces: "AI ANALYSIS: " matches only with its trailing space, and
    // "Scan" matches but "scan" does not.
    val hindiMap = mapOf(
        "Hi" to "नमस्ते",
        "AI Document Assistant" to "एआई दस्तावेज़ असिस्टेंट",
        "Free Scans" to "मुफ्त स्कैन",
        "Total Reports" to "कुल रिपोर्ट",
        "Recent AI Scans" to "हालिया एआई स्कैन",
        "No reports scanned yet." to "अभी तक कोई रिपोर्ट स्कैन नहीं की गई है।",
        "Scan" to "स्कैन",
        "Home" to "होम",
        "Profile" to "प्रोफाइल",
        "Settings" to "सेटिंग्स",
        "Payment" to "भुगतान",
        "D" to "डी",
        "DOCTOREPORTS" to "डॉक्टररिपोर्ट्स",
        "CLIENT ID: 987654" to "क्लाइंट आईडी: 987654",
        "REPORT DATE: 12 OCT 2023" to "रिपोर्ट तिथि: 12 अक्टूबर 2023",
        "AI ANALYSIS: " to "एआई विश्लेषण: ",
        "High Confidence" to "उच्च विश्वास",
        "FINDINGS (AI Assisted):" to "निष्कर्ष (एआई सहायता प्राप्त):",
        "Status" to "स्थिति",
        "SUMMARY:" to "सारांश:",
        "View Scanned Report" to "स्कैन की गई रिपोर्ट देखें",
        "Select an Unlimited Plan" to "अनलिमिटेड प्लान चुनें",
        "All plans include Unlimited Scans" to "सभी प्लान में अनलिमिटेड स्कैन शामिल हैं",
        "Secure UPI Payment" to "सुरक्षित यूपीआई भुगतान",
        "Doctoreports Unlimited Access" to "डॉक्टररिपोर्ट्स अनलिमिटेड एक्सेस",
        "Scan with any UPI App" to "किसी भी यूपीआई ऐप से स्कैन करें",
        "Amount:" to "राशि:",
        "Pay Now with UPI" to "यूपीआई से अभी भुगतान करें",
        "Original Document" to "मूल दस्तावेज़",
        "Close" to "बंद करें",
        "Preferred Language" to "पसंदीदा भाषा",
        "Notifications" to "सूचनाएं",
        "Terms of Service" to "सेवा की शर्तें",
        "Transaction History" to "लेनदेन इतिहास",
        "No transactions yet." to "अभी तक कोई लेनदेन नहीं।",
        "Save Changes" to "परिवर्तन सहेजें",
        "Premium Activated Successfully!" to "प्रीमियम सफलतापूर्वक सक्रिय!",
        "Processing Payment..." to "भुगतान संसाधित हो रहा है...",
        "Unlimited Scans" to "अनलिमिटेड स्कैन",
        "Welcome!" to "स्वागत है!",
        "Sign In" to "साइन इन",
        "Verify & Register" to "सत्यापित करें और रजिस्टर करें",
        "Send OTP" to "ओटीपी भेजें",
        "Login with Email instead" to "ईमेल से लॉगिन करें",
        "Select Family Member" to "परिवार का सदस्य चुनें",
        "Analyze Document" to "दस्तावेज़ का विश्लेषण करें"
    )
    // Three cases are possible. Hindi with a known key returns the mapped text. Hindi with an
    // unknown key returns the receiver, so "scan".translate("Hindi") gives "scan". Any other
    // language name also returns the receiver, so "Scan".translate("Tamil") gives "Scan".
    return if (targetLanguage == "Hindi") hindiMap[this] ?: this else this
}

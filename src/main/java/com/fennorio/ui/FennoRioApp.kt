/*
 * Hosts the app's single navigation graph and the frame around it: a Scaffold whose bottom bar and
 * voice button appear only on five main routes, and a NavHost that starts at Splash and turns each
 * screen's callbacks into route changes. One NavController and one AppViewModel are created here
 * and passed to the screens, so screens share data through that view model rather than through
 * route arguments. Spoken commands from the system speech recognizer are matched against keyword
 * lists and become navigate calls on the same controller. The Results route also renders the
 * report text into a one-page PDF and offers it through a share chooser.
 */
package com.fennorio.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fennorio.ui.screens.AppSplashScreen
import com.fennorio.ui.screens.ChatScreen
import com.fennorio.ui.screens.HomeScreen
import com.fennorio.ui.screens.LoginScreen
import com.fennorio.ui.screens.PaymentScreen
import com.fennorio.ui.screens.ProfileScreen
import com.fennorio.ui.screens.RegistrationScreen
import com.fennorio.ui.screens.ReminderScreen
import com.fennorio.ui.screens.ResultsScreen
import com.fennorio.ui.screens.ScanScreen
import com.fennorio.ui.screens.SupportScreen
import com.fennorio.ui.screens.TutorialScreen
import java.util.Locale

/**
 * Takes hideBars from the caller. When it is true, the bottom bar and voice button are suppressed
 * on every route. It is also passed to several screens, and LoginScreen receives it as isLoading.
 */
@Composable
fun FennoRioApp(hideBars: Boolean) {
    // Remembered across recompositions. Every route lambda below, the voice handler and the bottom
    // bar all drive this one controller, so its back stack is the single record of where the user
    // is.
    val navController = rememberNavController()
    // Obtained outside the NavHost, so it belongs to the enclosing ViewModelStoreOwner rather than
    // to any destination. Every screen below that takes a view model gets this same instance.
    val appViewModel: AppViewModel = viewModel()
    
    // Show bottom bar and voice button only on the main screens
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // The route is null until the graph has a current entry, and null is not in the list. So the
    // bars stay hidden at that moment, and also on Splash, Tutorial, Login, Registration, Results,
    // Payment and Support.
    val showMainBars = currentRoute in listOf("Home", "Scan", "Reminders", "Chat", "Profile")
    
    // Voice Assistant Logic
    val context = LocalContext.current
    // Registered during composition and remembered, as the Activity Result API requires;
    // triggerVoiceAssistant launches it later. A result code other than RESULT_OK, such as a
    // dismissed prompt, leads to no navigation and no message.
    val speechLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val data = result.data
            // Only the recognizer's first result is used. Missing data or an empty result list
            // falls back to an empty string, which contains no keyword and so reaches the Toast in
            // the else branch. Lowercasing lets 'Scan' match 'scan'; Devanagari text has no case
            // and passes through unchanged.
            val spokenText = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.lowercase(Locale.getDefault()) ?: ""
            
            // Logic to map spoken text (Hindi/English) to Screens
            when {
                // Branches are tested top to bottom and the first substring match wins, so
                // overlapping phrases resolve by branch order. For example, 'scan reminder' goes
                // to Reminders, and 'doctor report' goes to Scan because the scan branch is
                // checked before chat.
                spokenText.contains("reminder") || spokenText.contains("alarm") || 
                spokenText.contains("dawai") || spokenText.contains("medicine") || 
                spokenText.contains("dawa") || spokenText.contains("time") || 
                spokenText.contains("दवाई") || spokenText.contains("अलार्म") || 
                spokenText.contains("रिमाइंडर") -> {
                    // launchSingleTop stops a second copy of the destination from being pushed
                    // when it is already on top of the back stack.
                    navController.navigate("Reminders") { launchSingleTop = true }
                }
                spokenText.contains("scan") || spokenText.contains("report") || 
                spokenText.contains("prescription") || spokenText.contains("padhna") || 
                spokenText.contains("photo") || spokenText.contains("parcha") || 
                spokenText.contains("स्कैन") || spokenText.contains("पर्चा") || 
                spokenText.contains("रिपोर्ट") || spokenText.contains("फोटो") || 
                spokenText.contains("स्केन") -> {
                    // Leads to the same route as the Scan tab, reached from English, romanised
                    // Hindi and Devanagari keywords.
                    navController.navigate("Scan") { launchSingleTop = true }
                }
                spokenText.contains("profile") || spokenText.contains("account") || 
                spokenText.contains("settings") || spokenText.contains("language") || 
                spokenText.contains("bhasha") || spokenText.contains("प्रोफाइल") || 
                spokenText.contains("अकाउंट") || spokenText.contains("सेटिंग्स") || 
                spokenText.contains("भाषा") || spokenText.contains("प्रोफ़ाइल") -> {
                    navController.navigate("Profile") { launchSingleTop = true }
                }
                spokenText.contains("home") || spokenText.contains("main") || 
                spokenText.contains("shuru") || spokenText.contains("होम") || 
                spokenText.contains("शुरू") -> {
                    // Reached only when no keyword from the reminder, scan or profile branches
                    // appears anywhere in the text, even if 'home' or 'main' is present.
                    navController.navigate("Home") { launchSingleTop = true }
                }
                spokenText.contains("chat") || spokenText.contains("ask") || 
                spokenText.contains("doctor") || spokenText.contains("सवाल") || 
                spokenText.contains("चैट") || spokenText.contains("डॉक्टर") -> {
                    navController.navigate("Chat") { launchSingleTop = true }
                }
                spokenText.contains("payment") || spokenText.contains("subscribe") || 
                spokenText.contains("buy") || spokenText.contains("पेमेंट") || 
                spokenText.contains("पैसे") -> {
                    // Payment is not a main route, so after this navigation the bottom bar and
                    // voice button are hidden until a main route is back on top.
                    navController.navigate("Payment") { launchSingleTop = true }
                }
                else -> {
                    // Echoes the text as heard, which is an empty pair of quotes when the
                    // recognizer returned nothing.
                    android.widget.Toast.makeText(context, "I heard: '$spokenText' but didn't understand the command.", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // A plain lambda rather than a remembered one. It is rebuilt on each recomposition and
    // captures the current launcher and context.
    val triggerVoiceAssistant = {
        try {
            val intent = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Requests hi-IN recognition with the free-form model. The keyword lists above
                // hold both English and Hindi terms.
                putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
                putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Speak a command... (e.g. 'Dawai' or 'Scan Report')")
            }
            // If no activity can handle the speech intent, launch throws
            // ActivityNotFoundException. The catch turns that into a short Toast instead of a
            // crash.
            speechLauncher.launch(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "Voice input not supported on this device.", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // The bar and FAB lambdas read currentRoute, which comes from back-stack State, so they
    // recompose on every navigation.
    Scaffold(
        bottomBar = {
            if (showMainBars && !hideBars) {
                NavigationBar(
                    containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                    contentColor = Color.White
                 ) {
                    // Each Triple is (route, icon, label). Only Home, Scan and Reminders are in
                    // this list, while Chat and Profile are built separately. The items below are
                    // emitted in the order Home, Scan, Chat, Reminders, Profile.
                    val items = listOf(
                         Triple("Home", Icons.Default.Home, "Home"),
                         Triple("Scan", Icons.Default.Add, "Scan"),
                         Triple("Reminders", Icons.Default.Notifications, "Reminders")
                     )
                     val chatTriple = Triple("Chat", Icons.Default.Chat, "Chat")
                     val profileTriple = Triple("Profile", Icons.Default.Person, "Profile")
                     // Index 1 is Scan, take(1) yields Home and drop(2) yields Reminders.
                     // Reordering this list changes which items land on each side of Chat.
                     val scanItem = items[1]
                     val leftItems = items.take(1)
                     val rightItems = items.drop(2)
                     
                     // All five items repeat the same color set, so a style change means editing
                     // each NavigationBarItem. Tab taps use launchSingleTop without popUpTo, so
                     // switching between different tabs pushes a new entry each time.
                     leftItems.forEach { (route, icon, label) ->
                         NavigationBarItem(
                             icon = { Icon(icon, contentDescription = label) },
                             label = { Text(label) },
                             selected = currentRoute == route,
                             onClick = { navController.navigate(route) { launchSingleTop = true } },
                             colors = NavigationBarItemDefaults.colors(
                                 selectedIconColor = Color(0xFFC62828), 
                                 selectedTextColor = Color(0xFFC62828),
                                 indicatorColor = Color(0xFFFFEBEE),
                                 unselectedIconColor = Color.Gray,
                                 unselectedTextColor = Color.Gray
                             )
                         )
                     }

                     // Marked selected whenever Scan is on top, however the user got there: this
                     // tab, a voice command or the Home screen.
                     NavigationBarItem(
                         icon = { Icon(scanItem.second, contentDescription = scanItem.third) },
                         label = { Text(scanItem.third) },
                         selected = currentRoute == "Scan",
                         onClick = { navController.navigate("Scan") { launchSingleTop = true } },
                         colors = NavigationBarItemDefaults.colors(
                             selectedIconColor = Color(0xFFC62828), 
                             selectedTextColor = Color(0xFFC62828),
                             indicatorColor = Color(0xFFFFEBEE),
                             unselectedIconColor = Color.Gray,
                             unselectedTextColor = Color.Gray
                         )
                     )

                     // Chat takes the middle slot. While it is selected, the FAB condition below
                     // hides the voice button.
                     NavigationBarItem(
                         icon = { Icon(chatTriple.second, contentDescription = chatTriple.third) },
                         label = { Text(chatTriple.third) },
                         selected = currentRoute == "Chat",
                         onClick = { navController.navigate("Chat") { launchSingleTop = true } },
                         colors = NavigationBarItemDefaults.colors(
                             selectedIconColor = Color(0xFFC62828), 
                             selectedTextColor = Color(0xFFC62828),
                             indicatorColor = Color(0xFFFFEBEE),
                             unselectedIconColor = Color.Gray,
                             unselectedTextColor = Color.Gray
                         )
                     )

                     rightItems.forEach { (route, icon, label) ->
                         NavigationBarItem(
                             icon = { Icon(icon, contentDescription = label) },
                             label = { Text(label) },
                             selected = currentRoute == route,
                             onClick = { navController.navigate(route) { launchSingleTop = true } },
                             colors = NavigationBarItemDefaults.colors(
                                 selectedIconColor = Color(0xFFC62828), 
                                 selectedTextColor = Color(0xFFC62828),
                                 indicatorColor = Color(0xFFFFEBEE),
                                 unselectedIconColor = Color.Gray,
                                 unselectedTextColor = Color.Gray
                             )
                         )
                     }

                     // Profile is always the last item. Support and logout are both reached from
                     // its screen.
                     NavigationBarItem(
                         icon = { Icon(profileTriple.second, contentDescription = profileTriple.third) },
                         label = { Text(profileTriple.third) },
                         selected = currentRoute == "Profile",
                         onClick = { navController.navigate("Profile") { launchSingleTop = true } },
                         colors = NavigationBarItemDefaults.colors(
                             selectedIconColor = Color(0xFFC62828), 
                             selectedTextColor = Color(0xFFC62828),
                             indicatorColor = Color(0xFFFFEBEE),
                             unselectedIconColor = Color.Gray,
                             unselectedTextColor = Color.Gray
                         )
                     )
                }
            }
        },
        floatingActionButton = {
            if (showMainBars && !hideBars && currentRoute != "Chat") {
                // Shown only on main routes other than Chat, and only while hideBars is false.
                FloatingActionButton(
                    onClick = { triggerVoiceAssistant() },
                    containerColor = Color(0xFFC62828),
                    contentColor = Color.White,
                    modifier = Modifier.padding(bottom = 8.dp)
                ) {
                    // The content description gives screen readers a label for an otherwise
                    // icon-only button.
                    Icon(Icons.Default.Mic, contentDescription = "Voice Assistant")
                }
            }
        },
        containerColor = Color(0xFFF5F5F5)
    ) { innerPadding ->
        // React to a forced logout
        val forceLogoutEvent = appViewModel.forceLogoutEvent.collectAsState()
        // The effect is keyed on the flag's value, so it runs again only when the value changes.
        // handleForcedLogout resets the flag, so a later forced logout fires again.
        LaunchedEffect(forceLogoutEvent.value) {
            // LaunchedEffect runs this in a coroutine that is cancelled and started again each
            // time the key value changes, including when the flag changes back.
            handleForcedLogout(context, appViewModel, navController, forceLogoutEvent)
        }

        // Starts at Splash each time this composable enters composition. The splash picks the next
        // route and removes itself from the stack.
        NavHost(
            navController = navController,
            startDestination = "Splash",
            modifier = Modifier.padding(innerPadding)
        ) {
            // Splash Screen
            composable("Splash") {
                // Reads LocalContext again inside the destination; it shadows the outer context
                // with the same composition-local value.
                val context = androidx.compose.ui.platform.LocalContext.current
                // The next route follows from two checks. If the tutorial is not yet seen, the
                // user goes to Tutorial, even when signed in. If it is seen and FirebaseAuth has a
                // current user, the user goes to Home; otherwise to Login. For example, a
                // signed-out user with has_seen_tutorial true lands on Login.
                AppSplashScreen(onTimeout = {
                    val sharedPrefs = context.getSharedPreferences("fennorio_prefs", android.content.Context.MODE_PRIVATE)
                    val hasSeenTutorial = sharedPrefs.getBoolean("has_seen_tutorial", false)
                    val currentUser = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser
                    
                    val nextRoute = if (!hasSeenTutorial) "Tutorial" else if (currentUser != null) "Home" else "Login"
                    navController.navigate(nextRoute) {
                        // Popping Splash inclusively means Back from the next screen leaves the
                        // app instead of showing the splash again.
                        popUpTo("Splash") { inclusive = true }
                    }
                })
            }

            // Tutorial Screen
            composable("Tutorial") {
                val context = androidx.compose.ui.platform.LocalContext.current
                // The flag is written with apply(), which stores it asynchronously, before
                // navigating. Splash reads the same preferences file and key on the next launch.
                TutorialScreen(onFinish = {
                    // Mark tutorial as seen
                    val sharedPrefs = context.getSharedPreferences("fennorio_prefs", android.content.Context.MODE_PRIVATE)
                    sharedPrefs.edit().putBoolean("has_seen_tutorial", true).apply()
                    
                    navController.navigate("Login") {
                        // Tutorial is removed so Back from Login does not reopen it.
                        popUpTo("Tutorial") { inclusive = true }
                    }
                })
            }

            // Login Screen
            composable("Login") {
                LoginScreen(
                    onLoginSuccess = { name, email, profileUri ->
                        if (name.isNotBlank()) {
                            // A blank name skips setUserProfile, and a null profileUri skips
                            // setProfilePicUri. A sign-in that returns partial data therefore
                            // makes no setter call with empty values.
                            appViewModel.setUserProfile(name, email)
                        }
                        if (profileUri != null) {
                           appViewModel.setProfilePicUri(profileUri)
                        }
                         navController.navigate("Home") {
                             // Login is removed so Back from Home leaves the app instead of
                             // returning to the login form.
                             popUpTo("Login") { inclusive = true }
                         }
                    },
                    onRegisterClick = {
                        navController.navigate("Registration")
                    },
                    isLoading = hideBars
                )
            }
            
            // Registration Screen
            composable("Registration") {
                RegistrationScreen(
                    onRegistrationSuccess = { name, email ->
                        appViewModel.setUserProfile(name, email)
                        navController.navigate("Home") {
                            // Registration sits above Login on the stack. Popping up to Login
                            // inclusively removes both, leaving Home as the only entry.
                            popUpTo("Login") { inclusive = true }
                        }
                    },
                    onNavigateToLogin = {
                        navController.popBackStack()
                    }
                )
            }

            // HOME SCREEN
            composable("Home") {
                // These callbacks navigate without launchSingleTop, so each call pushes a new
                // entry and Back returns to Home.
                HomeScreen(
                    onNavigateToScanner = { navController.navigate("Scan") },
                    onNavigateToResults = { navController.navigate("Results") },
                    onNavigateToProfile = { navController.navigate("Profile") },
                    onNavigateToReminders = { navController.navigate("Reminders") },
                    onNavigateToPayment = { navController.navigate("Payment") },
                    viewModel = appViewModel,
                    hideBars = hideBars
                )
            }

            // SCANNER
            composable("Scan") {
                // onScanComplete pushes Results on top of Scan, so Back from Results returns to
                // the scanner.
                ScanScreen(
                    onBack = { navController.popBackStack() },
                    onScanComplete = {
                        navController.navigate("Results")
                    },
                    onUpgrade = { navController.navigate("Payment") },
                    model = appViewModel,
                    hideBars = hideBars
                )
            }
            
            // RESULTS
            composable("Results") {
                val context = androidx.compose.ui.platform.LocalContext.current
                ResultsScreen(
                    viewModel = appViewModel,
                    onBack = { navController.popBackStack() },
                    onShare = { text ->
                        // Build a PDF of the report and share it
                        val textToPdf = if (text.isNotBlank()) text else "No report generated yet."
                        try {
                            // The PDF goes into a pdfs folder under the cache directory; mkdirs
                            // simply returns false if the folder already exists. The file name is
                            // fixed, so each share overwrites the previous file.
                            val pdfDir = java.io.File(context.cacheDir, "pdfs").apply { mkdirs() }
                            val fileName = "Doctor_Reports_Analysis.pdf"
                            val file = java.io.File(pdfDir, fileName)
                            
                            // Sizes are in PDF points. The body text wraps at 595 - 2 × 50 = 495
                            // points.
                            val pageWidth = 595
                            val minPageHeight = 842
                            
                            // Setup Styling Paints
                            val titlePaint = android.graphics.Paint().apply {
                                textSize = 24f
                                isFakeBoldText = true
                                color = android.graphics.Color.rgb(198, 40, 40) // Material Red 800
                                textAlign = android.graphics.Paint.Align.CENTER
                            }
                            
                            val subtitlePaint = android.graphics.Paint().apply {
                                textSize = 14f
                                color = android.graphics.Color.GRAY
                                textAlign = android.graphics.Paint.Align.CENTER
                            }
                            
                            // StaticLayout needs a TextPaint, so the body uses one. The title and
                            // subtitle are drawn directly with plain Paint objects.
                            val textPaint = android.text.TextPaint().apply {
                                textSize = 14f
                                color = android.graphics.Color.DKGRAY
                            }
                            
                            // Add spacing before section headings and turn dashes into bullets for readability
                            val parsedText = textToPdf
                                .replace("चिकित्सा का नाम:", "\n\nचिकित्सा का नाम:")
                                .replace("यह क्या है:", "\nयह क्या है:")
                                .replace("लाभ:", "\nलाभ:")
                                .replace("विकल्प:", "\nविकल्प:")
                                .replace("अनुमानित मूल्य:", "\nअनुमानित मूल्य:")
                                .replace("साइड इफेक्ट्स", "\nसाइड इफेक्ट्स")
                                .replace("कैसे उपयोग करें:", "\nकैसे उपयोग करें:")
                                .replace("अस्वीकरण:", "\n\nअस्वीकरण:")
                                .replace("MEDICINE NAME:", "\n\nMEDICINE NAME:")
                                .replace("WHAT IT IS:", "\nWHAT IT IS:")
                                .replace("BENEFITS:", "\nBENEFITS:")
                                .replace("SUBSTITUTES:", "\nSUBSTITUTES:")
                                .replace("ESTIMATED PRICE:", "\nESTIMATED PRICE:")
                                .replace("SIDE EFFECTS", "\nSIDE EFFECTS")
                                .replace("HOW TO USE:", "\nHOW TO USE:")
                                .replace("DISCLAIMER:", "\n\nDISCLAIMER:")
                                .replace("EXPLANATION:", "\n\nEXPLANATION:")
                                .replace("DIET & TIPS:", "\n\nDIET & TIPS:")
                                .replace("MEDICINES PRESCRIBED:", "\n\nMEDICINES PRESCRIBED:")
                                .replace("LAB TESTS PRESCRIBED:", "\n\nLAB TESTS PRESCRIBED:")
                                .replace("TOTAL ESTIMATED COST:", "\n\nTOTAL ESTIMATED COST:")
                                .replace("- ", "\n• ")
                                .replace(Regex("\n{3,}"), "\n\n") // Collapse runs of three or more newlines into a single blank line
                                .trim()

                            // Read from the view model at share time, not passed in by
                            // ResultsScreen. A null or blank name, or 'Unknown' in any letter
                            // case, leaves out the Patient Name line.
                            val currentPatient = appViewModel.currentPatientName.value
                            val finalTextToPdf = if (!currentPatient.isNullOrBlank() && !currentPatient.equals("Unknown", ignoreCase = true)) {
                                "Patient Name: $currentPatient\n\n$parsedText"
                            } else {
                                parsedText
                            }

                            val margin = 50f
                            // The body starts at y = 50 + 80 = 130, which is 30 points below the
                            // bottom of the 100-point header band.
                            val contentTop = margin + 80f // Leave room for header banner
                            
                            // Lays out the whole text as one block 495 points wide. Line spacing
                            // is the font height times 1.3 plus 4 points. setIncludePad adds top
                            // and bottom padding so tall glyphs are not clipped.
                            val staticLayout = android.text.StaticLayout.Builder.obtain(finalTextToPdf, 0, finalTextToPdf.length, textPaint, pageWidth - 2 * margin.toInt())
                                .setAlignment(android.text.Layout.Alignment.ALIGN_NORMAL)
                                .setLineSpacing(4f, 1.3f)
                                .setIncludePad(true)
                                .build()

                            // Grow the page to fit long reports
                            val calculatedPageHeight = maxOf(minPageHeight, staticLayout.height + (margin * 4).toInt())
                            
                            // A single page is produced whatever the length, with height max(842,
                            // layout height + 200). For a layout 1000 points tall this gives 1200,
                            // so the body ends at 130 + 1000 = 1130 with 70 points below it.
                            val pdfDocument = android.graphics.pdf.PdfDocument()
                            val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(pageWidth, calculatedPageHeight, 1).create()
                            val page = pdfDocument.startPage(pageInfo)
                            val canvas = page.canvas
                            
                            // Header Background
                            val headerPaint = android.graphics.Paint().apply { color = android.graphics.Color.rgb(255, 235, 238) }
                            // A light band across the full width, 100 points tall. The title
                            // baseline at 50 and the subtitle baseline at 75 both fall inside it,
                            // centred at x = 297.5 because their paints use Align.CENTER.
                            canvas.drawRect(0f, 0f, pageWidth.toFloat(), 100f, headerPaint)
                            
                            // Draw Title and Subtitle
                            canvas.drawText("Doctoreports Analysis", pageWidth / 2f, 50f, titlePaint)
                            canvas.drawText("Generated securely by AI", pageWidth / 2f, 75f, subtitlePaint)
                            
                            // Draw Body
                            canvas.save()
                            // StaticLayout draws from the canvas origin, so the canvas is first
                            // shifted to the left margin and content top. restore then removes the
                            // shift.
                            canvas.translate(margin, contentTop)
                            staticLayout.draw(canvas)
                            canvas.restore()
                            
                            // The page must be finished before writeTo; PdfDocument refuses to
                            // write while a page is still open.
                            pdfDocument.finishPage(page)
                            // close runs in finally, so the document is released even when writing
                            // fails. The exception still reaches the outer catch.
                            try { java.io.FileOutputStream(file).use { pdfDocument.writeTo(it) } } finally { pdfDocument.close() }

                            // The authority must match a FileProvider configured with a path that
                            // covers cache/pdfs. Otherwise getUriForFile throws and the user sees
                            // the error Toast.
                            val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "application/pdf"
                                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                                // Grants the chosen app temporary read access to the content URI;
                                // without it, the receiver could not open the file.
                                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            // The send intent is wrapped in a chooser so the user picks the target
                            // app.
                            context.startActivity(android.content.Intent.createChooser(shareIntent, "Share PDF Report"))
                        } catch (e: Exception) {
                            // Any failure in the steps above, from layout through writing the file
                            // to launching the share, ends here with the same short message.
                            android.widget.Toast.makeText(context, "Error creating PDF", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    },
                    hideBars = hideBars
                )
            }

            // REMINDERS
            composable("Reminders") {
                // Back pops to whichever entry pushed Reminders: Home, a tab or a voice command.
                ReminderScreen(
                    viewModel = appViewModel,
                    onBack = { navController.popBackStack() }
                )
            }
            
            // PAYMENT
            composable("Payment") {
                // Payment is reached from Home, Scan's upgrade callback or voice. Back returns to
                // whichever of those pushed it.
                PaymentScreen(
                    onBack = { navController.popBackStack() },
                    viewModel = appViewModel
                )
            }

            composable("Profile") {
                ProfileScreen(
                    viewModel = appViewModel,
                    onBack = { navController.popBackStack() },
                    onNavigateToSupport = { navController.navigate("Support") },
                    onLogout = {
                        appViewModel.handleLogout()
                        navController.navigate("Login") {
                            // popUpTo(0) with inclusive clears the whole back stack, so Login
                            // becomes the only entry and Back exits the app. handleLogout runs
                            // before the navigation.
                            popUpTo(0) { inclusive = true }
                        }
                    }
                )
            }

            // Reached only from Profile. Support is not a main route, so the bars are hidden here.
            composable("Support") {
                SupportScreen(
                    onBack = { navController.popBackStack() }
                )
            }

            composable("Chat") {
                // Chat is a main route, so the bottom bar shows here, but the FAB condition keeps
                // the voice button hidden.
                ChatScreen(
                    viewModel = appViewModel,
                    onBack = { navController.popBackStack() }
                )
            }
        }
    }
}

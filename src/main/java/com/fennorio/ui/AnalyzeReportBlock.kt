/*
 * Runs one AI analysis of scanned document images for the view model. It picks a prompt by scan
 * mode, shrinks the images, and streams the model's reply into _analysisResult as it arrives,
 * retrying over several attempts and API keys. Once a reply is in hand, it filters out the refusal
 * markers, takes the patient name off the name line, and parses the prescription JSON when in that
 * mode. It then writes the images to app-private storage and records a history entry. State flows
 * through the AppViewModel's underscore-prefixed fields, which this extension reads and writes
 * directly, and the free-scan counter is touched last, after the history save.
 */
package com.fennorio.ui

import android.graphics.Bitmap
import com.google.ai.client.generativeai.type.content

/**
 * Suspends for the whole streaming request and its retries, and throws the last caught error when
 * all six attempts fail, so callers must handle that. Only the two SECURITY_ERROR returns and the
 * blocked-prompt return set _isAnalyzing to false here; the blank-key return and the normal path
 * do not change it.
 */
suspend fun AppViewModel.analyzeReportBlock(bitmaps: List<Bitmap>) {
        // Checks the stored _apiKey, while the requests below take their key from
        // AppViewModel.API_KEYS at _currentKeyIndex; _apiKey is rewritten to the current list
        // entry only when a key is rotated in the catch block.
        if (_apiKey.value.isBlank()) {
            _analysisResult.value = "Error: Blank API Key. Please enter a API Key in Profile."
            return
        }
        
        // Picks one of four prompts by exact string match on _scanMode, so any other value falls
        // to the general report prompt. Every prompt asks for the SECURITY_ERROR lines tested
        // during and after streaming, and for a PATIENT_NAME line that the regex below extracts.
        // Only the Analyst Prescription prompt requests the fenced json block that
        // parsePrescriptionJson reads, so a change to that format needs a matching change in the
        // parser.
        val prompt = if (_scanMode.value == "Analyst Prescription") {
            """
            CRITICAL SECURITY INSTRUCTION: First, analyze the image(s) to verify they are valid medical documents (e.g. lab report, prescription, medical invoice, scan report). If the image is NOT a medical document (e.g. a random photo, selfie, scenery, random object, car, animal), YOU MUST ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Invalid image detected. This is a wrong image or wrong file.' Second, if there are multiple images, verify they belong to the SAME Document report/prescription (e.g. same patient, continuous pages). If they are completely DIFFERENT and UNRELATED reports bundled together, ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Different reports detected. Please scan them separately.'
            
            SPEED INSTRUCTION: Your output MUST be extremely brief and concise to ensure maximum generation speed. Limit all explanations to a single short sentence.

            You are a Document AI assistant and pharmacist. Analyze this Analyst's prescription for family member: ${_selectedMember.value}. Reply in ${_selectedLanguage.value} language.
            
            CRITICAL INSTRUCTION 1: The very first line of your response MUST be exactly formatted as 'PATIENT_NAME: Extracted Name'. Do not use brackets. Look closely for the text 'Patient Name' or 'Name'. IF THERE IS NO NAME VISIBLE, YOU MUST OUTPUT 'Unknown'. DO NOT GUESS OR HALLUCINATE COMMON NAMES like Ravi Verma or Sunita. If handwriting is hard to read, just provide the FIRST LETTER and SURNAME INITIAL (e.g. R. J.) or 'Unknown'.
            
            CRITICAL INSTRUCTION 2: After the patient name, provide a simple, easy-to-read text analysis for a common person. Use bullet points. IF THE PROVIDED TEXT IS ILLEGIBLE, RANDOM CHARACTERS, OR CONTAINS NO MEDICINES, YOU MUST EXACTLY OUTPUT 'No medicines found' AND DO NOT GUESS.
            Structure your text strictly as follows:
            
            MEDICINES PRESCRIBED:
            For each medicine, use a simple hyphen (-) in this format: '- [Medicine Name] - [Schedule] - [ESTIMATED COST INR]'. Below it, briefly explain its benefits or what it is used for, and suggest a cheaper generic substitute if available. If a medicine is completely illegible or not found, explicitly say 'No medicines found' and do not hallucinate fake names. Be highly accurate with Indian market pricing. Do NOT use markdown stars like ** or *. Output pure clean text.
            
            TOTAL ESTIMATED COST:
            Provide the sum of the total estimated cost for all medicines combined.
            
            LAB TESTS PRESCRIBED:
            For each lab test, use a simple hyphen (-) in this format: '- [Test Name] - [ESTIMATED COST INR]'. Below it, briefly explain why it is needed. If no tests, say 'No tests prescribed'. Do NOT use markdown stars.
            
            EXPLANATION:
            Provide a very simple summary of the treatment.
            
            DIET & CARE TIPS:
            Provide simple diet and care tips, including 'desi nuskhe'.
            
            DISCLAIMER:
            Add this disclaimer at the very end of the text (translated to the requested language): '${"\u00e0\u00a4\u00af\u00e0\u00a4\u00b9 \u00e0\u00a4\u008f\u00e0\u00a4\u2022 \u00e0\u00a4\u2026\u00e0\u00a4\u00a8\u00e0\u00a5\u0081\u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00a8\u00e0\u00a4\u00bf\u00e0\u00a4\u00a4 \u00e0\u00a4\u2020\u00e0\u00a4\u2022\u00e0\u00a4\u00b2\u00e0\u00a4\u00a8 \u00e0\u00a4\u00b9\u00e0\u00a5\u02c6\u00e0\u00a5\u00a4 \u00e0\u00a4\u00ab\u00e0\u00a4\u00be\u00e0\u00a4\u2021\u00e0\u00a4\u00a8\u00e0\u00a4\u00b2 \u00e0\u00a4\u00b5\u00e0\u00a5\u02c6\u00e0\u00a4\u00b2\u00e0\u00a5\u008d\u00e0\u00a4\u00af\u00e0\u00a5\u201a \u00e0\u00a4\u0178\u00e0\u00a5\u2021\u00e0\u00a4\u00b8\u00e0\u00a5\u008d\u00e0\u00a4\u0178 \u00e0\u00a4\u00b2\u00e0\u00a5\u02c6\u00e0\u00a4\u00ac\u00e0\u00a5\u008d\u00e0\u00a4\u00b8 \u00e0\u00a4\u201d\u00e0\u00a4\u00b0 \u00e0\u00a4\u00ae\u00e0\u00a5\u2021\u00e0\u00a4\u00a1\u00e0\u00a4\u00bf\u00e0\u00a4\u2022\u00e0\u00a4\u00b2 \u00e0\u00a4\u00b8\u00e0\u00a5\u008d\u00e0\u00a4\u0178\u00e0\u00a5\u2039\u00e0\u00a4\u00b0 \u00e0\u00a4\u00b8\u00e0\u00a5\u2021 \u00e0\u00a4\u00b9\u00e0\u00a5\u20ac \u00e0\u00a4\u00aa\u00e0\u00a4\u00a4\u00e0\u00a4\u00be \u00e0\u00a4\u0161\u00e0\u00a4\u00b2\u00e0\u00a5\u2021\u00e0\u00a4\u2014\u00e0\u00a5\u20ac, \u00e0\u00a4\u00b2\u00e0\u00a5\u2021\u00e0\u00a4\u2022\u00e0\u00a4\u00bf\u00e0\u00a4\u00a8 \u00e0\u00a4\u2021\u00e0\u00a4\u00b8\u00e0\u00a4\u00b8\u00e0\u00a5\u2021 \u00e0\u00a4\u2020\u00e0\u00a4\u00aa \u00e0\u00a4\u008f\u00e0\u00a4\u2022 \u00e0\u00a4\u2026\u00e0\u00a4\u00a8\u00e0\u00a5\u0081\u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00a8\u00e0\u00a4\u00bf\u00e0\u00a4\u00a4 \u00e0\u00a4\u00b2\u00e0\u00a4\u00be\u00e0\u00a4\u2014\u00e0\u00a4\u00a4 \u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00b2\u00e0\u00a5\u201a\u00e0\u00a4\u00ae \u00e0\u00a4\u2022\u00e0\u00a4\u00b0 \u00e0\u00a4\u00b8\u00e0\u00a4\u2022\u00e0\u00a4\u00a4\u00e0\u00a5\u2021 \u00e0\u00a4\u00b9\u00e0\u00a5\u02c6\u00e0\u00a4\u201a\u00e0\u00a5\u00a4"}'
            
            CRITICAL INSTRUCTION 3: Pay very close attention to Analyst markings for medicine schedules (like circles, smileys, '1-0-1', 'Day/Night', 'SOS', 'Empty Stomach', 'khali pet', 'After Breakfast', 'nashte ke baad'). Convert these intelligently into a combination of 'Morning/Afternoon/Evening/Night' in the schedule field. IF the prescription explicitly says empty stomach or 'khali pet', append '(Empty Stomach)' to the schedule. IF it says after breakfast or 'nashte ke baad', append '(After Breakfast)'.
            CRITICAL INSTRUCTION 4: Look for Analyst markings indicating the next follow-up appointment (e.g. '15 days later', 'after 7 days', 'next visit'). If found, output the number of days in 'next_appointment_days' field. If not found, use -1.
            At the VERY END of your response, you MUST output a JSON block for system parsing. Format exactly as follows:
            ```json
            {
              "medicines": [
                { "name": "Medicine Name", "schedule": "Morning/Afternoon/Evening/Night", "estimated_cost_inr": 100 }
              ],
              "lab_tests": [
                { "name": "Test Name", "estimated_cost_inr": 500 }
              ],
              "next_appointment_days": 15
            }
            ```
            """.trimIndent()
        } else if (_scanMode.value == "Medicine Info") {
            """
            CRITICAL SECURITY INSTRUCTION: First, analyze the image(s) to verify they are valid medical documents (e.g. lab report, prescription, medical invoice, scan report). If the image is NOT a medical document (e.g. a random photo, selfie, scenery, random object, car, animal), YOU MUST ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Invalid image detected. This is a wrong image or wrong file.' Second, if there are multiple images, verify they belong to the SAME Document report/prescription (e.g. same patient, continuous pages). If they are completely DIFFERENT and UNRELATED reports bundled together, ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Different reports detected. Please scan them separately.'
            
            SPEED INSTRUCTION: Your output MUST be extremely brief and concise to ensure maximum generation speed. Limit all explanations to a single short sentence.

            You are an expert Pharmacist and Document AI assistant. Analyze this image of a receipt/invoice/form for family member: ${_selectedMember.value}. Reply in ${_selectedLanguage.value} language.
            
            CRITICAL INSTRUCTION: The very first line of your response MUST be exactly formatted as 'PATIENT_NAME: Unknown'.
            
            Structure your response strictly as follows:
            
            MEDICINE NAME:
            [Name of the medicine]
            
            WHAT IT IS:
            [Simple explanation of what this medicine is and what it is used for]
            
            BENEFITS:
            [Key benefits of this medicine]
            
            SUBSTITUTES:
            [Suggest 1-2 cheaper generic substitutes if available]
            
            ESTIMATED PRICE:
            [Highly accurate estimated price in Indian Rupees (INR)]
            
            SIDE EFFECTS & WARNINGS:
            [Common side effects and precautions]
            
            HOW TO USE:
            [General usage instructions]
            
            DISCLAIMER:
            [Add disclaimer in requested language: '${"\u00e0\u00a4\u00af\u00e0\u00a4\u00b9 \u00e0\u00a4\u008f\u00e0\u00a4\u2022 \u00e0\u00a4\u00b8\u00e0\u00a4\u00be\u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00a8\u00e0\u00a5\u008d\u00e0\u00a4\u00af \u00e0\u00a4\u0153\u00e0\u00a4\u00be\u00e0\u00a4\u00a8\u00e0\u00a4\u2022\u00e0\u00a4\u00be\u00e0\u00a4\u00b0\u00e0\u00a5\u20ac \u00e0\u00a4\u00b9\u00e0\u00a5\u02c6\u00e0\u00a5\u00a4 \u00e0\u00a4\u2022\u00e0\u00a4\u00bf\u00e0\u00a4\u00b8\u00e0\u00a5\u20ac \u00e0\u00a4\u00ad\u00e0\u00a5\u20ac \u00e0\u00a4\u00a6\u00e0\u00a4\u00b5\u00e0\u00a4\u00be\u00e0\u00a4\u02c6 \u00e0\u00a4\u2022\u00e0\u00a4\u00be \u00e0\u00a4\u00b8\u00e0\u00a5\u2021\u00e0\u00a4\u00b5\u00e0\u00a4\u00a8 \u00e0\u00a4\u00a1\u00e0\u00a5\u2030\u00e0\u00a4\u2022\u00e0\u00a5\u008d\u00e0\u00a4\u0178\u00e0\u00a4\u00b0 \u00e0\u00a4\u2022\u00e0\u00a5\u20ac \u00e0\u00a4\u00b8\u00e0\u00a4\u00b2\u00e0\u00a4\u00be\u00e0\u00a4\u00b9 \u00e0\u00a4\u2022\u00e0\u00a5\u2021 \u00e0\u00a4\u00ac\u00e0\u00a4\u00bf\u00e0\u00a4\u00a8\u00e0\u00a4\u00be \u00e0\u00a4\u00a8 \u00e0\u00a4\u2022\u00e0\u00a4\u00b0\u00e0\u00a5\u2021\u00e0\u00a4\u201a\u00e0\u00a5\u00a4"}']
            """.trimIndent()
        } else if (_scanMode.value == "CT/MRI Premium") {
            """
            CRITICAL SECURITY INSTRUCTION: First, analyze the image(s) to verify they are valid medical documents (e.g. lab report, prescription, medical invoice, scan report). If the image is NOT a medical document (e.g. a random photo, selfie, scenery, random object, car, animal), YOU MUST ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Invalid image detected. This is a wrong image or wrong file.' Second, if there are multiple images, verify they belong to the SAME Document report/prescription (e.g. same patient, continuous pages). If they are completely DIFFERENT and UNRELATED reports bundled together, ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Different reports detected. Please scan them separately.'
            
            SPEED INSTRUCTION: Your output MUST be extremely brief and concise to ensure maximum generation speed. Limit all explanations to a single short sentence.

            You are the world's absolute best, highly renowned Document Radiologist and Diagnostic Expert with decades of clinical experience in advanced imaging. You are analyzing a complex structured document for family member: ${_selectedMember.value}. You must provide an ultra-precise, state-of-the-art data analysis that rivals top-tier specialist Analysts. Reply in ${_selectedLanguage.value} language.
            
            CRITICAL INSTRUCTION: The very first line of your response MUST be exactly formatted as 'PATIENT_NAME: [Extracted Name]' (or Unknown if not on label).
            
            Structure your response strictly as follows:
            
            CLINICAL FINDINGS (EXPERT LEVEL):
            [Provide an exhaustive, microscopic analysis of the scan. Identify every single anomaly, fracture line, tissue density variation, tumor staging marker, or structural irregularity with supreme Document precision.]
            
            SIMPLIFIED BREAKDOWN:
            [Translate these complex clinical findings into extremely simple, empathetic terms that the patient can easily understand without losing the gravity of the situation.]
            
            IMMEDIATE RECOMMENDATIONS:
            [What exact Document steps the patient must take immediately (e.g. consult a specific specialist like a neurosurgeon, undergo complementary tests, or immediate care protocols).]
            
            DISCLAIMER:
            [Add disclaimer in requested language: '${"\u00e0\u00a4\u00af\u00e0\u00a4\u00b9 \u00e0\u00a4\u008f\u00e0\u00a4\u2022 AI \u00e0\u00a4\u2020\u00e0\u00a4\u00a7\u00e0\u00a4\u00be\u00e0\u00a4\u00b0\u00e0\u00a4\u00bf\u00e0\u00a4\u00a4 \u00e0\u00a4\u00b5\u00e0\u00a4\u00bf\u00e0\u00a4\u00b6\u00e0\u00a5\u2021\u00e0\u00a4\u00b7\u00e0\u00a4\u0153\u00e0\u00a5\u008d\u00e0\u00a4\u017e \u00e0\u00a4\u00b5\u00e0\u00a4\u00bf\u00e0\u00a4\u00b6\u00e0\u00a5\u008d\u00e0\u00a4\u00b2\u00e0\u00a5\u2021\u00e0\u00a4\u00b7\u00e0\u00a4\u00a3 \u00e0\u00a4\u00b9\u00e0\u00a5\u02c6\u00e0\u00a5\u00a4 \u00e0\u00a4\u2022\u00e0\u00a5\u0192\u00e0\u00a4\u00aa\u00e0\u00a4\u00af\u00e0\u00a4\u00be \u00e0\u00a4\u2022\u00e0\u00a4\u00bf\u00e0\u00a4\u00b8\u00e0\u00a5\u20ac \u00e0\u00a4\u00ad\u00e0\u00a5\u20ac \u00e0\u00a4\u00a8\u00e0\u00a4\u00bf\u00e0\u00a4\u00b7\u00e0\u00a5\u008d\u00e0\u00a4\u2022\u00e0\u00a4\u00b0\u00e0\u00a5\u008d\u00e0\u00a4\u00b7 \u00e0\u00a4\u201d\u00e0\u00a4\u00b0 \u00e0\u00a4\u2021\u00e0\u00a4\u00b2\u00e0\u00a4\u00be\u00e0\u00a4\u0153 \u00e0\u00a4\u2022\u00e0\u00a5\u2021 \u00e0\u00a4\u00b2\u00e0\u00a4\u00bf\u00e0\u00a4\u008f \u00e0\u00a4\u2026\u00e0\u00a4\u00aa\u00e0\u00a4\u00a8\u00e0\u00a5\u2021 \u00e0\u00a4\u00a1\u00e0\u00a5\u2030\u00e0\u00a4\u2022\u00e0\u00a5\u008d\u00e0\u00a4\u0178\u00e0\u00a4\u00b0 \u00e0\u00a4\u00b8\u00e0\u00a5\u2021 \u00e0\u00a4\u00a4\u00e0\u00a5\u0081\u00e0\u00a4\u00b0\u00e0\u00a4\u201a\u00e0\u00a4\u00a4 \u00e0\u00a4\u00aa\u00e0\u00a4\u00b0\u00e0\u00a4\u00be\u00e0\u00a4\u00ae\u00e0\u00a4\u00b0\u00e0\u00a5\u008d\u00e0\u00a4\u00b6 \u00e0\u00a4\u2026\u00e0\u00a4\u00b5\u00e0\u00a4\u00b6\u00e0\u00a5\u008d\u00e0\u00a4\u00af \u00e0\u00a4\u00b2\u00e0\u00a5\u2021\u00e0\u00a4\u201a\u00e0\u00a5\u00a4"}']
            """.trimIndent()
        } else {
            """
            CRITICAL SECURITY INSTRUCTION: First, analyze the image(s) to verify they are valid medical documents (e.g. lab report, prescription, medical invoice, scan report). If the image is NOT a medical document (e.g. a random photo, selfie, scenery, random object, car, animal), YOU MUST ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Invalid image detected. This is a wrong image or wrong file.' Second, if there are multiple images, verify they belong to the SAME Document report/prescription (e.g. same patient, continuous pages). If they are completely DIFFERENT and UNRELATED reports bundled together, ABORT analysis completely and output EXACTLY this line: 'SECURITY_ERROR: Different reports detected. Please scan them separately.'

            SPEED INSTRUCTION: Your output MUST be extremely brief and concise to ensure maximum generation speed. Limit all explanations to a single short sentence.

            You are an expert Data Analyst. You will be provided with a Document report (like Blood test, X-ray, MRI, etc.). You must analyze the image and explain it in extremely simple, non-Document terms that a common person can understand. Provide the output in the requested language. Structure your response strictly as follows:
            
            EXPLANATION:
            [Your simple explanation here]
            
            DIET & TIPS:
            [Any desi nuskhe or local Indian diet tips based on the report, e.g. eat jaggery for low iron]
            
            DISCLAIMER:
            [Add this disclaimer translated to the requested language: '${"\u00e0\u00a4\u00af\u00e0\u00a4\u00b9 \u00e0\u00a4\u008f\u00e0\u00a4\u2022 \u00e0\u00a4\u2026\u00e0\u00a4\u00a8\u00e0\u00a5\u0081\u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00a8\u00e0\u00a4\u00bf\u00e0\u00a4\u00a4 \u00e0\u00a4\u2020\u00e0\u00a4\u2022\u00e0\u00a4\u00b2\u00e0\u00a4\u00a8 \u00e0\u00a4\u00b9\u00e0\u00a5\u02c6\u00e0\u00a5\u00a4 \u00e0\u00a4\u00ab\u00e0\u00a4\u00be\u00e0\u00a4\u2021\u00e0\u00a4\u00a8\u00e0\u00a4\u00b2 \u00e0\u00a4\u00b5\u00e0\u00a5\u02c6\u00e0\u00a4\u00b2\u00e0\u00a5\u008d\u00e0\u00a4\u00af\u00e0\u00a5\u201a \u00e0\u00a4\u0178\u00e0\u00a5\u2021\u00e0\u00a4\u00b8\u00e0\u00a5\u008d\u00e0\u00a4\u0178 \u00e0\u00a4\u00b2\u00e0\u00a5\u02c6\u00e0\u00a4\u00ac\u00e0\u00a5\u008d\u00e0\u00a4\u00b8 \u00e0\u00a4\u201d\u00e0\u00a4\u00b0 \u00e0\u00a4\u00ae\u00e0\u00a5\u2021\u00e0\u00a4\u00a1\u00e0\u00a4\u00bf\u00e0\u00a4\u2022\u00e0\u00a4\u00b2 \u00e0\u00a4\u00b8\u00e0\u00a5\u008d\u00e0\u00a4\u0178\u00e0\u00a5\u2039\u00e0\u00a4\u00b0 \u00e0\u00a4\u00b8\u00e0\u00a5\u2021 \u00e0\u00a4\u00b9\u00e0\u00a5\u20ac \u00e0\u00a4\u00aa\u00e0\u00a4\u00a4\u00e0\u00a4\u00be \u00e0\u00a4\u0161\u00e0\u00a4\u00b2\u00e0\u00a5\u2021\u00e0\u00a4\u2014\u00e0\u00a5\u20ac, \u00e0\u00a4\u00b2\u00e0\u00a5\u2021\u00e0\u00a4\u2022\u00e0\u00a4\u00bf\u00e0\u00a4\u00a8 \u00e0\u00a4\u2021\u00e0\u00a4\u00b8\u00e0\u00a4\u00b8\u00e0\u00a5\u2021 \u00e0\u00a4\u2020\u00e0\u00a4\u00aa \u00e0\u00a4\u008f\u00e0\u00a4\u2022 \u00e0\u00a4\u2026\u00e0\u00a4\u00a8\u00e0\u00a5\u0081\u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00a8\u00e0\u00a4\u00bf\u00e0\u00a4\u00a4 \u00e0\u00a4\u00b2\u00e0\u00a4\u00be\u00e0\u00a4\u2014\u00e0\u00a4\u00a4 \u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u00b2\u00e0\u00a5\u201a\u00e0\u00a4\u00ae \u00e0\u00a4\u2022\u00e0\u00a4\u00b0 \u00e0\u00a4\u00b8\u00e0\u00a4\u2022\u00e0\u00a4\u00a4\u00e0\u00a5\u2021 \u00e0\u00a4\u00b9\u00e0\u00a5\u02c6\u00e0\u00a4\u201a\u00e0\u00a5\u00a4"}']
            
            Analyze this report for family member: ${_selectedMember.value}. Reply in ${_selectedLanguage.value} language.
            CRITICAL INSTRUCTION: The very first line of your response MUST be exactly formatted as 'PATIENT_NAME: [Extracted Name from Report]'. Look closely for the text 'Patient Name' or 'Name' on the document. IF THERE IS NO NAME VISIBLE, YOU MUST OUTPUT 'Unknown'. DO NOT GUESS OR HALLUCINATE COMMON NAMES like Ravi Verma or Sunita. If handwriting is hard to read, provide the FIRST LETTER and SURNAME INITIAL (e.g. R. J.) or 'Unknown'. Then leave a blank line and start your analysis.
            """.trimIndent()
        }
        
        // Resize large bitmaps to reduce the upload size
        val optimizedBitmaps = bitmaps.map { bitmap ->
            val maxDimension = 512f
            // Only images wider or taller than 512 pixels are scaled. Taking the smaller of the
            // two ratios keeps the aspect ratio and brings the longer side to 512: for example,
            // 2048x1024 gives min(0.25, 0.5) = 0.25, so 512x256, while a 400x300 image passes
            // through unchanged.
            if (bitmap.width > maxDimension || bitmap.height > maxDimension) {
                val scale = Math.min(maxDimension / bitmap.width, maxDimension / bitmap.height)
                // toInt truncates, so a side can lose a fraction of a pixel. For example, 1000x333
                // scales by 0.512 to 512x170, because 170.496 is cut to 170; the true flag
                // requests filtered scaling.
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else {
                // Small images go into the request as the same Bitmap object, not as a copy.
                bitmap
            }
        }
        
        // resultText stays null until an attempt finishes collecting its stream; any non-null
        // value ends the loop below.
        var resultText: String? = null
        // Keeps the most recent failure so it can be rethrown once the attempts run out.
        var lastError: Throwable? = null
        // Counts failed attempts of both kinds, temporary errors and key rotations alike, so six
        // failures in any mix end the loop.
        var retryCount = 0
        
        while (retryCount < 6 && resultText == null) {
            try {
                // Both the key list and the index live on the view model, so a rotation made by an
                // earlier failure, in this call or a previous one, carries over to this attempt.
                val currentKey = AppViewModel.API_KEYS[_currentKeyIndex]
                // A new model client is built on every attempt, so a key rotated in the catch
                // block takes effect on the next pass.
                val model = com.google.ai.client.generativeai.GenerativeModel(
                    modelName = "gemini-3.5-flash",
                    apiKey = currentKey
                )
                // The images go into the request before the text prompt, in the same order as the
                // bitmaps list.
                val inputContent = content {
                    optimizedBitmaps.forEach { image(it) }
                    text(prompt)
                }
                
                // Marks whether any chunk has been handled yet in this attempt. The invalid-image
                // check looks only at the first chunk, and the first normal chunk resets
                // fullResult.
                var isFirstToken = true
                val responseFlow = model.generateContentStream(inputContent)
                // fullResult is local to one attempt, so text from a failed attempt is not carried
                // into the next one, although it can stay visible in _analysisResult until
                // something overwrites it.
                var fullResult = ""
                
                // collect suspends until the stream ends. An exception thrown mid-stream jumps to
                // the catch below, resultText stays null, and the loop tries again.
                responseFlow.collect { chunk ->
                    // Blocked prompt: report the block reason once
                    val blockReason = chunk.promptFeedback?.blockReason
                    if (blockReason != null) {
                        if (isFirstToken) {
                            // The warning begins with the same prefix that the startsWith check
                            // after the loop uses to return before the history save.
                            fullResult = "⚠️ Security Exception: This image was secured or deemed sensitive by the document Engine (Block Reason: $blockReason). Try using another report."
                            _verificationError.value = true
                            _analysisResult.value = fullResult
                            isFirstToken = false
                        }
                        // Every later chunk carrying a block reason is skipped too. If a block
                        // reason arrives only after text has streamed, isFirstToken is already
                        // false, so the chunk is dropped and the text so far stands as the result.
                        return@collect
                    }

                    // Invalid image reported in the first chunk
                    if (isFirstToken && chunk.text?.contains("SECURITY_ERROR: Invalid image", ignoreCase = true) == true) {
                        // The added warning prefix does not hide the marker, because the check
                        // after the loop uses contains rather than startsWith.
                        fullResult = "⚠️ ${chunk.text}"
                        _verificationError.value = true
                        _analysisResult.value = fullResult
                        isFirstToken = false
                        // Only this chunk is skipped. isFirstToken is now false, so later chunks
                        // are appended after the warning.
                        return@collect
                    }

                    if (isFirstToken) {
                        fullResult = "" // clear any previous text
                        isFirstToken = false
                    }
                    // A chunk with null text adds nothing. Each chunk republishes the whole text
                    // so far, so observers see the reply grow.
                    fullResult += chunk.text ?: ""
                    _analysisResult.value = fullResult
                }
                // The result is this attempt's fullResult. An empty value becomes a fallback
                // message, which still counts as success and ends the loop.
                resultText = if (fullResult.isEmpty()) "Could not generate analysis." else fullResult
            } catch (e: Throwable) {
                lastError = e
                // Any Throwable from building the request or from streaming lands here, and each
                // one uses up one of the six attempts.
                retryCount++
                
                // Temporary server or parsing errors: wait and retry with the same key
                val isRetryable = e.message?.contains("503", ignoreCase = true) == true || 
                                  e.message?.contains("UNAVAILABLE", ignoreCase = true) == true ||
                                  e.message?.contains("MissingFieldException", ignoreCase = true) == true
                                  
                // The decision rests only on the message text. A message mentioning 503,
                // UNAVAILABLE or MissingFieldException counts as temporary, and a null message
                // never does.
                if (isRetryable) {
                    _analysisResult.value = "AI Engine is experiencing high demand. Retrying... (Attempt $retryCount/6)"
                    // retryCount is already incremented, so the waits run 2, 4, 6, 8, 10 and 12
                    // seconds for the first through sixth retryable failure.
                    kotlinx.coroutines.delay(2000L * retryCount) // Linear backoff
                } else {
                    // Otherwise switch to the next key
                    _currentKeyIndex = (_currentKeyIndex + 1) % AppViewModel.API_KEYS.size
                    // The index wraps around the list, so with three keys, index 2 moves to (2 +
                    // 1) % 3 = 0. The mirrored _apiKey is what the blank-key check reads on the
                    // next call.
                    _apiKey.value = AppViewModel.API_KEYS[_currentKeyIndex]
                    // A short fixed pause before the next key is tried, unlike the growing wait
                    // used for temporary errors.
                    kotlinx.coroutines.delay(500)
                }
            }
        }
        
        // Reached only after six failed attempts. The last caught error propagates to the caller,
        // and the generic exception is used only if none was recorded.
        if (resultText == null) {
            throw lastError ?: Exception("API Error after retries.")
        }
        
        // From here, resultStr is the text that is shown and saved, while resultText keeps the raw
        // reply.
        var resultStr: String = resultText
        
        // The specific invalid-image check must come first. The next branch matches any
        // SECURITY_ERROR text and reports it as different reports. These and the blocked-prompt
        // branch return before the history save and the free-scan decrement, which is what their
        // "NOT consumed" text relies on.
        if (resultStr.contains("SECURITY_ERROR: Invalid image detected")) {
            _analysisResult.value = "Error: Invalid image detected. This is a wrong image or wrong file. Please upload a valid medical report or prescription. (Your free scan was NOT consumed)"
            _isAnalyzing.value = false
            return
        } else if (resultStr.contains("SECURITY_ERROR: Different reports detected") || resultStr.contains("SECURITY_ERROR")) {
            _analysisResult.value = "Error: Different or unrelated reports detected. Please scan them separately. (Your free scan was NOT consumed)"
            _isAnalyzing.value = false
            return
        } else if (resultStr.startsWith("⚠️ Security Exception")) {
            // A blocked prompt keeps its warning on screen
            _isAnalyzing.value = false
            // The Security Exception text written during streaming stays in _analysisResult,
            // because nothing below this return runs.
            return
        }
        
        // The optional stars accept a bolded label, and .* stops at the line end, so group 1 is
        // the rest of that line only. find takes the first match anywhere in the text: for
        // example, '**PATIENT_NAME:** R. J.' gives 'R. J.'.
        var patientNameMatch = Regex("""\*?\*?PATIENT_NAME:\*?\*?[ \t]*(.*)""").find(resultStr)
        // Unknown is the default whenever no usable name is found.
        var patientName = "Unknown"
        // The label line is removed even when the name is rejected, so an Unknown label never
        // reaches the screen; replace removes every identical occurrence, not just the first.
        if (patientNameMatch != null) {
            val extractedName = patientNameMatch.groupValues[1].trim()
            // A blank value, the word Unknown in any letter case, or text containing '[' (such as
            // an unfilled '[Extracted Name]' from the prompt) leaves the default in place.
            if (extractedName.isNotBlank() && !extractedName.equals("Unknown", ignoreCase = true) && !extractedName.contains("[")) {
                patientName = extractedName
            }
            // Remove the PATIENT_NAME line from the result string so it doesn't show up in the UI
            resultStr = resultStr.replace(patientNameMatch.value, "").trim()
        }
        // Save the extracted name
        _currentPatientName.value = patientName
        
        // Only this mode produces the JSON block. It is parsed before being cut, and the
        // non-greedy pattern removes each fenced json block up to its own closing fence. Every
        // other mode clears the medicine and lab-test lists, so an earlier prescription's lists do
        // not carry over.
        if (_scanMode.value == "Analyst Prescription") {
            parsePrescriptionJson(resultStr)
            // Remove JSON block from display
            resultStr = resultStr.replace(Regex("```json[\\s\\S]*?```"), "").trim()
        } else {
            _medicines.value = emptyList()
            _labTests.value = emptyList()
        }
        
        // The display now holds the cleaned text, without the name line or the JSON block, and
        // this same text is what goes into history.
        _analysisResult.value = resultStr
        
        // Save to history
        val historyId = java.util.UUID.randomUUID().toString()
        // The id is kept on the view model and also serves as the prefix of every image file name
        // for this scan.
        _currentHistoryId = historyId
        
        // _scanMode is treated as nullable here, and Report is used as the type when it is null.
        val historyType = _scanMode.value ?: "Report"
        // The first matching case wins. 'CT/MRI Premium' contains CT, so it becomes 'CT Scan
        // Report of <name>' and never reaches the MRI case; other modes read like 'Medicine Info
        // of Unknown'.
        val historyTitle = when {
            historyType.contains("CT") -> "CT Scan Report of $patientName"
            historyType.contains("X-Ray") -> "X-Ray Report of $patientName"
            historyType.contains("MRI") -> "MRI Report of $patientName"
            else -> "$historyType of $patientName"
        }
        // Collects the paths of only the image files that were written without error.
        val filePaths = ArrayList<String>()
        
        try {
            // getDir creates the private 'scans' directory if it does not exist yet.
            val historyDir = getApplication<android.app.Application>().getDir("scans", android.content.Context.MODE_PRIVATE)
            // The original bitmaps are saved, not the scaled copies sent to the model. Each page
            // is written as JPEG at quality 80 to a file named <historyId>_<index>.jpg.
            bitmaps.forEachIndexed { index, bmp ->
                val file = java.io.File(historyDir, "${historyId}_$index.jpg")
                // use closes the stream even when compress throws.
                java.io.FileOutputStream(file).use { out ->
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)
                }
                filePaths.add(file.absolutePath)
            }
        } catch (e: Exception) {
            // A write failure is only logged. It stops the remaining pages, and the entry is still
            // saved with whatever paths were added before it, possibly none.
            e.printStackTrace()
        }
        
        // The history entry stores the cleaned text and the image paths under the id generated
        // above.
        saveReportToHistory(historyId, historyTitle, resultStr, filePaths)
        
        // Runs before _isPremium is read below, so any change it makes to that flag applies to
        // whether this scan is charged.
        checkPremiumExpiry()
        // Decrement the free counter only after the analysis has been processed
        if (!_isPremium.value && _scanMode.value != "CT/MRI Premium") {
            // Free users are charged one scan for every mode except CT/MRI Premium, which never
            // touches the counter here.
            decrementFreeScans()
        }
    }

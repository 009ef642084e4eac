package com.fennorio.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennorio.R
import com.fennorio.ui.AppViewModel
import com.fennorio.ui.translate

/** Label, amount in rupees, and days of premium. */
private val premiumPlans = listOf(
    Triple("1 Day", "11", 1),
    Triple("1 Week", "49", 7),
    Triple("15 Days", "89", 15),
    Triple("1 Month", "149", 30)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentScreen(onBack: () -> Unit, viewModel: AppViewModel) {
    val context = LocalContext.current
    val lang by viewModel.selectedLanguage.collectAsState()
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    val (label, amount, days) = premiumPlans[selectedIndex]

    val upiLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (isUpiPaymentSuccessful(result)) {
            viewModel.activatePremium(days)
            viewModel.addTransaction(amount, "$label Unlimited Plan")
            Toast.makeText(context, "Premium Activated Successfully!".translate(lang), Toast.LENGTH_LONG).show()
            onBack()
        } else {
            Toast.makeText(context, "Payment was not successful or was cancelled.".translate(lang), Toast.LENGTH_SHORT).show()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Upgrade to Premium".translate(lang), color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFC62828))
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Select an Unlimited Plan".translate(lang), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("All plans include Unlimited Scans".translate(lang), color = MaterialTheme.colorScheme.onBackground.copy(0.7f))

            premiumPlans.forEachIndexed { index, plan ->
                val selected = index == selectedIndex
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { selectedIndex = index },
                    border = if (selected) BorderStroke(2.dp, Color(0xFFC62828)) else null,
                    colors = CardDefaults.cardColors(
                        containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(plan.first.translate(lang), fontWeight = FontWeight.Bold)
                        Text("₹${plan.second}", fontWeight = FontWeight.Bold)
                    }
                }
            }

            Text("${"Amount:".translate(lang)} ₹$amount", fontSize = 18.sp, fontWeight = FontWeight.Bold)

            Text("Secure UPI Payment".translate(lang), fontWeight = FontWeight.Bold)
            Image(
                painter = painterResource(R.drawable.phonepe_qr),
                contentDescription = "UPI QR Code",
                modifier = Modifier.size(180.dp)
            )
            Text("Scan with any UPI App".translate(lang), color = MaterialTheme.colorScheme.onBackground.copy(0.7f))

            Button(
                onClick = {
                    val uri = Uri.parse(
                        "upi://pay?pa=payee@example&pn=ExampleMerchant&am=$amount.00&cu=INR&tn=Premium%20${days}%20Days"
                    )
                    try {
                        upiLauncher.launch(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        Toast.makeText(context, "No UPI app found on this device.".translate(lang), Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White)
            ) {
                Text("Pay Now with UPI".translate(lang), fontWeight = FontWeight.Bold)
            }
        }
    }
}

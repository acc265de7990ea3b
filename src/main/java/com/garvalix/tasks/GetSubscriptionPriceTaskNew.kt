/*
 * Builds a magazine's list of subscription offers by combining a server price list with Google
 * Play product details. Where Play has no usable price, it uses a price converted with the forex
 * rate instead. load runs fetchSubscriptionPrices on the IO dispatcher and reports back on the
 * main thread through ISubscriptionTask: either completed, with a free-trial flag and the list, or
 * failed on any exception. For each server price, fetchSubscriptionPrices queries the Play product
 * and fills in the price. It then computes the saving against the single-issue price and localizes
 * the duration.
 */
package com.garvalix.tasks

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.dci.evrorex.retrofit.EvrorexService
import com.evrorex.googleinapp.billing.BillingClientLifecycle
import com.evrorex.hwmsingapore.R
import com.garvalix.model.DefaultPrice
import com.garvalix.model.ForexPrice
import com.garvalix.model.SubscriptionDetails
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.Currency

class GetSubscriptionPriceTaskNew(
    private val context: Context,
    private val billingClientLifecycle: BillingClientLifecycle,
    private val forexPrice: ForexPrice,
    private val callback: ISubscriptionTask
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later load calls, and
     * Main makes the callbacks run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    interface ISubscriptionTask {
        fun onSubscriptionTaskCompleted(
            isFreeTrialAvailable: Boolean,
            subscriptionDetailsArrayList: ArrayList<SubscriptionDetails>?
        )

        fun onSubscriptionTaskFailed()
    }

    suspend fun fetchSubscriptionPrices(
        magazineId: String,
        singleIssuePrice: String?
    ): Pair<Boolean, ArrayList<SubscriptionDetails>> {
        // The app's version code is sent along with the magazine id to the price endpoint.
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        val version = pi.versionCode.toString()

        // execute() blocks the thread, so this must run off the main thread, as load ensures. A
        // null body, which Retrofit also gives for non-2xx responses, throws here and ends as
        // onSubscriptionTaskFailed.
        val body = EvrorexService.getNormalServices()
            .getSubscriptionPrice(magazineId, version)
            .execute()
            .body() ?: throw Exception("API error")

        // A missing price list yields an empty result rather than a failure.
        val defaultPrices = body.defaultPrice ?: emptyArray()
        val issuePrice = singleIssuePrice ?: ""

        var freeTrialAvailable = false
        val details = arrayListOf<SubscriptionDetails>()

        // Products are queried one at a time, and each query suspends until Play answers.
        defaultPrices.forEach { dp ->

            val item = SubscriptionDetails()

            // -------------------------
            // Fetch Google product
            // -------------------------
            val product: ProductDetails? =
                queryProductDetailsSuspend(dp.subscriptionIdentifier)

            if (product != null) {
                applyProductDetails(product, item, dp)
            } else {
                applyForexFallback(item, dp)
            }

            // calculate save %
            calculateSavePercentage(item, dp, issuePrice)

            // -------------------------
            // Duration localization
            // -------------------------
            item.defaultPrice = localizeDuration(dp)

            // Free trial logic
            if (dp.freeTrialDays?.isNotEmpty() == true && dp.freeTrialDays != "0") {
                // Trial items are inserted at index 0, so later trial items come first: A (no
                // trial), B (trial), C (trial) become [C, B, A].
                freeTrialAvailable = true
                details.add(0, item)
            } else {
                details.add(item)
            }
        }

        return Pair(freeTrialAvailable, details)
    }

    /* =====================================================
       GOOGLE FETCH
    ====================================================== */

    // Resolves to null when the id is empty, the query fails or no product is returned.
    private suspend fun queryProductDetailsSuspend(productId: String?): ProductDetails? =
        suspendCancellableCoroutine {cont ->

            if (productId.isNullOrEmpty()) {
                // An empty id resumes with null and returns early, so no billing query is sent.
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                ).build()

            // The Play callback resumes the coroutine, and only the first returned product is
            // used.
            billingClientLifecycle.billingClient
                .queryProductDetailsAsync(params) { billingResult, queryProductDetailsResult ->
                    val list =
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                            queryProductDetailsResult.productDetailsList
                        else emptyList()

                    cont.resume(if (list.isEmpty()) null else list[0])

                }
        }

    /* =====================================================
       PRODUCT DETAILS APPLY
    ====================================================== */

    private fun applyProductDetails(
        product: ProductDetails,
        item: SubscriptionDetails,
        dp: DefaultPrice
    ) {
        // Takes the first phase with a positive price across all offers, which skips free-trial
        // phases priced at zero micros. If no phase qualifies, the forex price is used instead.
        val phase = product.subscriptionOfferDetails
            ?.flatMap { it.pricingPhases.pricingPhaseList }
            ?.firstOrNull { it.priceAmountMicros > 0 }

        if (phase == null) {
            applyForexFallback(item, dp)
            return
        }

        // Micros are millionths of the currency unit, so 4_990_000 becomes 4.99.
        val priceValue = phase.priceAmountMicros / 1_000_000.0
        val currencyCode = phase.priceCurrencyCode

        item.displayPrice = phase.formattedPrice
        item.actualPrice = priceValue.toString()
        item.andLocalPrice = priceValue.toString()
        item.andLocalCurrency = currencyCode
        item.currencyCode = currencyCode

        // Currency.getInstance throws for an unknown code, and that fails the whole load.
        item.currencySymbol = Currency.getInstance(currencyCode).symbol
        item.isPaymentThroughGoogle = true
    }

    /* =====================================================
       FOREX FALLBACK CALCULATION
    ====================================================== */

    private fun applyForexFallback(item: SubscriptionDetails, dp: DefaultPrice) {
        // Both strings must parse as numbers, or NumberFormatException fails the load. For
        // example, a price of "10" with a rate of "1.35" gives actualPrice "13.50" and
        // displayPrice "<symbol> 13.50".
        val calc = dp.subscriptionPrice.toFloat() * forexPrice.forexPrice.toFloat()
        val formatted = String.format("%.2f", calc)

        item.actualPrice = formatted
        item.displayPrice = forexPrice.currencySymbol + " " + formatted
        item.currencySymbol = forexPrice.currencySymbol
        item.isPaymentThroughGoogle = false
    }

    /* =====================================================
       SAVE % CALCULATION
    ====================================================== */

    private fun calculateSavePercentage(
        item: SubscriptionDetails,
        sub: DefaultPrice,
        issuePrice: String
    ) {
        // Without a single-issue price there is nothing to compare against, so no saving is shown.
        if (issuePrice.isEmpty()) {
            item.savePercentage = ""
            return
        }

        val numberOfIssues = sub.numberOfIssues.toInt()
        val single = issuePrice.replace(",", "").toFloat()
        val subscription = item.actualPrice.replace(",", "").toFloat()

        // With 12 issues at 5.00 the total is 60, and a subscription price of 45 gives (60 − 45) /
        // 60 × 100 = 25. A zero total produces NaN or negative infinity, which converts to a
        // non-positive Int, so the saving is left blank.
        val issueTotal = numberOfIssues * single
        val amountSave = ((issueTotal - subscription) / issueTotal * 100).toInt()

        item.savePercentage =
            if (amountSave > 0) amountSave.toString() else ""

    }

    /* =====================================================
       DURATION LOCALIZATION
    ====================================================== */

    private fun localizeDuration(dp: DefaultPrice): DefaultPrice {
        // Lowercasing lets variants such as "1 Year" match the keys below. Unmatched durations are
        // kept unchanged.
        val d = dp.subscriptionDuration.lowercase()
        // The passed DefaultPrice is changed in place and then returned.
        dp.subscriptionDuration = when (d) {
            "1 month", "1 months" -> context.getString(R.string.one_month)
            "3 months" -> context.getString(R.string.three_months)
            "6 months" -> context.getString(R.string.six_months)
            "1 year" -> context.getString(R.string.one_year)
            else -> dp.subscriptionDuration
        }
        return dp
    }

    /* =====================================================
       PUBLIC CALL
    ====================================================== */

    fun load(magazineId: String, singleIssuePrice: String?) {
        // The catch covers every step, including parsing, network and resource errors, and turns
        // any of them into a single failure callback.
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    fetchSubscriptionPrices(magazineId, singleIssuePrice)
                }
                // This runs on the main thread once the IO work has returned.
                callback.onSubscriptionTaskCompleted(res.first, res.second)
            } catch (e: Exception) {
                callback.onSubscriptionTaskFailed()
            }
        }
    }
}

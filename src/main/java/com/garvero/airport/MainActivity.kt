/*
 * Hosts the app's single activity. A navigation drawer swaps feature fragments into the main
 * content area, and the activity also runs banner and interstitial ads plus a Play Billing flow
 * for a one-time "remove ads" product. onCreate reads the show_ads and isTimeFormat24 preferences,
 * builds the toolbar and drawer, starts billing and sets up ads when allowed. Once the content
 * view is measured, it records screen metrics into Constants and loads the home fragment. When
 * billing connects, it stores the product details in skuAdDetail and re-checks owned purchases. A
 * matching purchase clears show_ads and removes the ad view and its menu entry.
 */
package com.garvero.airport

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.navigation.NavigationView
import com.jakewharton.threetenabp.AndroidThreeTen
import com.garvero.airport.airport.AirportHome
import com.garvero.airport.common.AirportTitleStyle
import com.garvero.airport.common.Attractions
import com.garvero.airport.common.Constants
import com.garvero.airport.common.KiwiCityDestination
import com.garvero.airport.common.RadarFlight
import com.garvero.airport.common.alert
import com.garvero.airport.common.afterMeasured
import com.garvero.airport.common.composeEmail
import com.garvero.airport.common.hideKeyboard
import com.garvero.airport.common.isTablet
import com.garvero.airport.common.logd
import com.garvero.airport.databinding.ActivityMainBinding
import com.garvero.airport.databinding.NavHeaderMainBinding
import com.garvero.airport.explore.AttractionsList
import com.garvero.airport.getoffers.GetOffersHome
import com.garvero.airport.mytrips.MyTripsFragment
import com.garvero.airport.radar.RadarMapFragment
import com.garvero.airport.traveltools.CurrencyFragment
import com.garvero.airport.traveltools.EmergencyContacts
import com.garvero.airport.traveltools.WorldClock
import com.garvero.airport.traveltools.packinglist.PackingListHome

import java.util.Date

import org.threeten.bp.LocalDateTime

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    FragmentManager.OnBackStackChangedListener,
    BillingClientStateListener,
    PurchasesUpdatedListener {
    /**
     * Product details for the remove-ads item. Assigned only in the loadAllSKUs callback, when
     * billing returns OK and an entry with the id Constants.skuList[0] is present.
     */
    public lateinit var skuAdDetail: ProductDetails
    /**
     * Public state kept on the activity. This class only gives these values their starting
     * contents and never reads them itself.
     */
    public var isDestinationsLoaded = false
    public lateinit var attractions: Attractions
    public var isAttractionsLoaded = false
    public var cityDestinations = ArrayList<KiwiCityDestination>()
    public var radarBirds = ArrayList<RadarFlight>()
    public var consentSet = false
    /**
     * Set to the current time in onCreate, right after the time library is initialised.
     */
    lateinit var radarLastUpdated : LocalDateTime

    /**
     * Mirrors the "isTimeFormat24" preference. It defaults to true and the drawer header switch
     * keeps it in step.
     */
    public var isTimeFormat24Hr : Boolean = true
    private lateinit var prefs: SharedPreferences
    private var TAG : String = "MainActivity"
    private lateinit var binding: ActivityMainBinding
    private lateinit var billingClient: BillingClient
    private lateinit var navHeaderBinding: NavHeaderMainBinding
    /**
     * Whether ads are shown. onCreate reads it from "show_ads", and every ad method checks it, so
     * nothing loads or shows when it is false.
     */
    public var Ads : Boolean = true
    lateinit var toggle: ActionBarDrawerToggle
    /**
     * Holds at most one loaded interstitial. Null means none is ready, which lets
     * loadInterstitialAd start a request and makes playInterstitialAd only log.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ThreeTen backport must be initialised before LocalDateTime.now() below, because it
        // needs its time-zone data loaded.
        AndroidThreeTen.init(this)

        radarLastUpdated = LocalDateTime.now()

        supportFragmentManager.addOnBackStackChangedListener(this)
        prefs = getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE)

        // Billing connects asynchronously. A remove-ads purchase found there clears show_ads
        // later, so the Ads value read just below reflects only what an earlier run saved.
        setupBillingClient()
        // Ads stay on when the preference has never been written.
        Ads = true
        if (prefs.contains("show_ads")) {
            Ads = prefs.getBoolean("show_ads", true)
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        // NavigationView inflates the header view itself, so its binding is attached to that
        // existing view with bind rather than inflated anew.
        navHeaderBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
        setContentView(binding.root)

        setSupportActionBar(binding.appToolbar)
        toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.appToolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        // syncState makes the hamburger icon match the drawer's current open or closed state.
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)
        // A null tint list keeps the menu icons in their own colours instead of the default tint.
        binding.navView.setItemIconTintList(null)

        // Lock the drawer and show an up arrow while fragments are on the back stack
        supportFragmentManager.addOnBackStackChangedListener {
            val count = supportFragmentManager.backStackEntryCount
            if (count > 0) {
                toggle.setDrawerIndicatorEnabled(false)
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                // With the drawer indicator disabled, the toolbar's navigation button acts as back
                // and pops the top fragment.
                toggle.setToolbarNavigationClickListener {
                    onBackPressed()
                }
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                toggle.setDrawerIndicatorEnabled(true)
                toggle.setToolbarNavigationClickListener(null)
                // Re-syncs so the hamburger icon returns in the right state once the up arrow is
                // gone.
                toggle.syncState()
            }
        }

        logd("Main activity : Should show Ads: ${Ads}")
        // On first launch the 24-hour default is written, so later launches find the key.
        if (prefs.contains("isTimeFormat24")){
            isTimeFormat24Hr = prefs.getBoolean("isTimeFormat24", true)
        }else{
            val editor = prefs.edit()
            editor.putBoolean("isTimeFormat24", true)
            editor.apply() // Apply the changes asynchronously
            isTimeFormat24Hr =true
        }
        navHeaderBinding.timeFormatSettings.isChecked = isTimeFormat24Hr
        // Toggling the switch saves the choice and updates the in-memory flag at once. Code that
        // reads isTimeFormat24Hr sees the change without a restart.
        navHeaderBinding.timeFormatSettings.setOnCheckedChangeListener(){button , isChecked ->
            val editor = prefs.edit()
            editor.putBoolean("isTimeFormat24", isChecked)
            editor.apply() // Apply the changes asynchronously
            isTimeFormat24Hr = isChecked
        }

        if (Ads) {
            InitializeAds()
            // consentSet becomes true only on the path where ads are set up.
            consentSet = true
        }else{
            // With ads off, the banner is removed from its parent and the remove-ads menu entry is
            // hidden. Any exception here is only logged, so startup goes on.
            try {
                binding.theParent.removeView(binding.adView)
                binding.adView.invalidate()
                binding.navView.menu.findItem(R.id.nav_remove_ads).isVisible = false
            }catch (e:Exception){
                logd("Ads error remove")
            }
        }



        // Screen setup waits until main_content has been laid out. Density and display size are
        // then stored in Constants before the home fragment is created.
        afterMeasured(binding.mainContent) {
            Constants.scale = resources.displayMetrics.density
            initScreen()
        }
    }

    /**
     * Stores the current time, in epoch milliseconds, under "videoAd_lastShown".
     */
    private fun saveVideoAdTime(){
        val editor = prefs.edit()
        editor.putLong("videoAd_lastShown", Date().time)
        editor.apply() // Apply the changes asynchronously
    }

    public fun loadForm() {

    }

    /**
     * Sets the test device list and starts the Mobile Ads SDK. It then loads the banner, shows the
     * remove-ads entry and preloads the first interstitial.
     */
    public fun InitializeAds() {
        logd("Initializing Ads....")
        if (Ads) {
            val testDeviceIds: MutableList<String> = ArrayList()
            testDeviceIds.add("E99E5B2276F70139051FD99D3BBDD19C")
            testDeviceIds.add("0D11B38728DDD59B796C9B61B3D751A9")
            testDeviceIds.add("9027F2A3C8940A5E905B49B9EB82EC4C")
            testDeviceIds.add("67980918742B255E60266C2A7EABF40F")
            testDeviceIds.add("802C0067D0364933D467FA1F2F0F651D")
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB")
            // Requests from devices in this list are served test ads.
            val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)

            MobileAds.initialize(this) { }

            binding.adView.loadAd(AdRequest.Builder().build())
            binding.navView.menu.findItem(R.id.nav_remove_ads).isVisible = true

            loadInterstitialAd()
        }

    }

    /**
     * Starts a load only when no interstitial is held, so repeated calls don't pile up requests.
     * The callbacks below keep one ad preloaded by reloading after each show.
     */
    public fun loadInterstitialAd(){
        if (Ads) {
            if (mInterstitialAd == null) {
                var adRequest = AdRequest.Builder().build()

                InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            logd("Interstitial Load Error : ${adError.message}")
                            // A failed load leaves the slot empty, so the next call to
                            // loadInterstitialAd tries again.
                            mInterstitialAd = null
                        }

                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            logd("interstitial Ad was loaded.")
                            mInterstitialAd = interstitialAd
                            mInterstitialAd?.setFullScreenContentCallback(object: FullScreenContentCallback(){
                                // Calls loadInterstitialAd again. That call does nothing if a
                                // replacement is already held.
                                override fun onAdDismissedFullScreenContent() {
                                    logd("interstitial Ad was dismissed.")
                                    loadInterstitialAd()
                                }

                                // Clearing the reference as soon as the ad shows lets
                                // loadInterstitialAd fetch the next one, because it loads only
                                // when mInterstitialAd is null.
                                override fun onAdShowedFullScreenContent() {
                                    logd(" interstitial Ad showed fullscreen content.")
                                    mInterstitialAd = null
                                    loadInterstitialAd()
                                }
                            })
                        }
                    })
            }
        }//Ads
    }

    /**
     * Shows the held interstitial if one is ready. Otherwise it only logs, so callers never wait
     * for an ad.
     */
    public fun playInterstitialAd(){
        if (Ads) {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                logd("The interstitial ad wasn't ready yet.")
            }
        }
    }

    /**
     * Returns true only when ads are enabled and an interstitial is held.
     */
    public fun isInterstitialAdLoaded():Boolean{
        if (Ads) {
            if (mInterstitialAd != null) {
                return true
            } else {
                return false
            }
        }
        else{
            return false
        }
    }

    /**
     * Fills Constants with language, device and display data, and styles the drawer header with a
     * bundled font and fixed airport text. Then it shows the home fragment.
     */
    private fun initScreen() {
        Constants.langShort = getString(R.string.lang_short)
        Constants.model = Build.MODEL.toString()
        Constants.version = Build.VERSION.SDK_INT.toString()
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // If the package info lookup throws, Constants.versionName keeps its previous value.
            Constants.versionName = pInfo.versionName
        } catch (ex: Exception) {

        }

        val dm = this.resources.displayMetrics
        // Pixels divided by density give dp. For example, 1080 px at density 2.75 gives about
        // 392.7 dp.
        Constants.dpHeight = dm.heightPixels / dm.density
        Constants.dpWidth = dm.widthPixels / dm.density

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val typeFace =
            Typeface.createFromAsset(applicationContext.assets, "fonts/HelveticaNeueLight.ttf")
        navHeaderBinding.txtDrawerAirportTitle.typeface = typeFace
        navHeaderBinding.txtDrawerAirportCity.typeface = typeFace
        navHeaderBinding.txtDrawerIata.typeface = typeFace

        navHeaderBinding.frameCustomAirport.visibility = View.VISIBLE
        navHeaderBinding.frameAllAirport.visibility = View.GONE
        navHeaderBinding.txtDrawerAirportTitle.visibility = View.VISIBLE

        navHeaderBinding.txtDrawerIata.text = "MTY"
        navHeaderBinding.txtDrawerAirportTitle.text = "Monterrey International Airport"
        navHeaderBinding.txtDrawerAirportCity.text = "Monterrey, Nuevo Leon, Mexico"

        // deviceType marks the device as a tablet ("google-t") or a phone ("google-p").
        if (isTablet(this)) {
            Constants.deviceType = "google-t"
        } else {
            Constants.deviceType = "google-p"
        }
        loadHomeFragment()
    }

    /**
     * Pops the whole back stack first, so home becomes the root and no up arrow shows.
     * popBackStackImmediate runs each pop at once, so the loop condition sees the new count.
     */
    private fun loadHomeFragment() {
        while (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                AirportHome.newInstance(),
                "FRAGMENT_AIRPORT_HOME_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_airport).isChecked = true
    }

    /**
     * Each loader below replaces main_content without adding to the back stack, so switching
     * sections in the drawer adds no entries. The tag is what onBackStackChanged uses to recognise
     * the fragment.
     */
    private fun loadPackingListFragment() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                PackingListHome.newInstance(),
                "FRAGMENT_PACKINGLIST_HOME_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_packinglist).isChecked = true
    }

    private fun loadWorldClock() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                WorldClock.newInstance(),
                "FRAGMENT_WORLDCLOCK_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_worldclock).isChecked = true
    }

    private fun loadCurrency() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                CurrencyFragment.newInstance(),
                "FRAGMENT_CURRENCY_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_currency).isChecked = true
    }

    private fun loadGetOffers() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                GetOffersHome.newInstance(),
                "FRAGMENT_GETOFFERS_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_getoffers).isChecked = true
    }

    private fun loadMyTrips() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                MyTripsFragment.newInstance(),
                "FRAGMENT_MYTRIPS_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_mytrips).isChecked = true
    }

    private fun loadSkyRadar(){
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                RadarMapFragment.newInstance(),
                "FRAGMENT_RADAR_MAP_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_radar).isChecked = true
    }

    private fun loadExplore(){
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                AttractionsList.newInstance(),
                "FRAGMENT_ATTRACTIONS"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_explore).isChecked = true
    }

    private fun loadEmergencyContacts(){
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.main_content,
                EmergencyContacts.newInstance(),
                "FRAGMENT_EMERGENCY_CONTACT_TAG"
            ).commit()
        binding.navView.menu.findItem(R.id.nav_emergency).isChecked = true
    }

    /**
     * Back closes an open drawer first. Only when the drawer is closed does it fall through to the
     * default handling, which pops a fragment or finishes the activity.
     */
    override fun onBackPressed() {
        try {
            hideKeyboard(this)
        } catch (ex: Exception) {
        }
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item id is handled the same as pressing back.
        if (item.itemId == R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * After the back stack changes, finds the topmost fragment. If it is My Trips or the packing
     * list, it asks that fragment to reload its list.
     */
    override fun onBackStackChanged() {
        var size = supportFragmentManager.fragments.size
        // The last entry in the fragment list is taken as the one on top.
        var fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1]
        try {
            // Skip Glide's headless fragment and use the one beneath it
            if (fragment.tag.toString() == "com.bumptech.glide.manager") {
                logd("Current Fragment : ${fragment.tag}")
                if (size > 1) {
                    fragment =
                        supportFragmentManager.fragments[supportFragmentManager.fragments.size - 2]
                    try {
                        logd("Current Fragment : ${fragment.tag}")
                    } catch (ex: Exception) {

                    }
                }
            }
        } catch (ex: Exception) {

        }
        try {
            // Each cast follows a tag check. Any exception in this block is swallowed.
            if (fragment.tag.toString() == "FRAGMENT_MYTRIPS_TAG") {
                (fragment as MyTripsFragment).reloadList()
            }
            if (fragment.tag.toString() == "FRAGMENT_PACKINGLIST_HOME_TAG") {
                (fragment as PackingListHome).reloadList()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The drawer starts closing at once and the chosen action runs 250 ms later. Returning true
     * marks the item as selected immediately.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        hideKeyboard(this)
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        // Wait for the drawer to close before switching content
        Handler(Looper.getMainLooper()).postDelayed({
            when (item.itemId) {
                R.id.nav_rate -> {
                    rateApp()
                }
                R.id.nav_share -> {
                    shareApp()
                }
                R.id.nav_remove_ads -> {
                    purchaseRemoveAds()
                }
                R.id.nav_writeus -> {
                    // The subject carries the app name and version, for example "[Android] AppName
                    // - 2.1".
                    val pInfo = packageManager?.getPackageInfo(packageName, 0)
                    val version = pInfo?.versionName
                    val subject = "[Android] ${getString(R.string.app_name)} - ${version}"
                    composeEmail(this, arrayOf("support@airport-app.example"), subject)
                }
                R.id.nav_airport -> {
                    loadHomeFragment()
                }
                R.id.nav_getoffers -> {
                    loadGetOffers()
                }
                R.id.nav_mytrips -> {
                    loadMyTrips()
                }
                R.id.nav_packinglist -> {
                    loadPackingListFragment()
                }
                R.id.nav_worldclock -> {
                    loadWorldClock()
                }
                R.id.nav_currency -> {
                    loadCurrency()
                }
                R.id.nav_explore -> {
                    loadExplore()
                }
                R.id.nav_radar -> {
                    loadSkyRadar()
                }
                R.id.nav_emergency -> {
                    loadEmergencyContacts()
                }
            }
        },250)
        return true
    }

    /**
     * Sends plain text with the app name, a description and the store link through a chooser. Any
     * exception is swallowed.
     */
    fun shareApp() {
        try {
            var sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareSubject = getString(R.string.app_name)
            sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                shareSubject
            )
            val shareBody =
                "\n${getString(R.string.app_name)} : ${getString(R.string.airport_info)}\n\n"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=com.example.airport" + "\n\n")
            startActivity(Intent.createChooser(sharingIntent, "choose one"))

        } catch (ex: Exception) {
        }
    }

    /**
     * Tries the store app's market URI first. If starting that activity throws, the catch opens
     * the web URL instead.
     */
    fun rateApp() {
        try {
            val uri = Uri.parse("market://details?id=com.example.airport")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (ex: Exception) {
            val uri = Uri.parse("http://play.google.com/store/apps/details?id=com.example.airport")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }


    /**
     * Empty text falls back to the default airport name. centerText switches the gravity between
     * CENTER and CENTER_VERTICAL. The style picks the toolbar colour, and any other style leaves
     * the background as it is.
     */
    public fun changeTitle(
                    text: String,
                    airportTitleStyle: AirportTitleStyle,
                    centerText: Boolean = false) {
        var title: String = text
        if (title == "") {
            title = "Monterrey International Airport"
        }

        if (centerText) {
            binding.toolbarTitle.gravity = Gravity.CENTER
        } else {
            binding.toolbarTitle.gravity = Gravity.CENTER_VERTICAL
        }
        binding.toolbarTitle.text = title
        if (airportTitleStyle == AirportTitleStyle.DEFAULT) {
            binding.appToolbar.background =
                ColorDrawable(ContextCompat.getColor(this, R.color.airport_home_gradient_start))
        } else if (airportTitleStyle == AirportTitleStyle.ORANGE) {
            binding.appToolbar.background =
                ColorDrawable(ContextCompat.getColor(this, R.color.colorAccentGradientStart))
        }
    }

    /**
     * Billing is set up only when Constants.STORE_TYPE is "google".
     */
    private fun setupBillingClient() {
        if (Constants.STORE_TYPE == "google") {
            setupGoogleBillingClient()
        }
    }

    /**
     * The activity is the purchases listener, so results from launchBillingFlow arrive in
     * onPurchasesUpdated. The connection itself reports to the anonymous listener below.
     */
    private fun setupGoogleBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Product details are fetched and owned purchases re-checked only after a
                // successful connection.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadAllSKUs()
                    checkPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * The connection started above reports to its own anonymous listener, so it never reaches
     * these two overrides.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Opens Google Play's purchase screen for the remove-ads product. The result comes back
     * through onPurchasesUpdated.
     */
    public fun purchaseRemoveAds() {
        try {
            val productDetailsParamsList = mutableListOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuAdDetail)
                    .build(),
            )
            var billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
            billingClient.launchBillingFlow(this, billingFlowParams)


        } catch (ex: Exception) {

        }
    }

    /**
     * Asks for details of the first id in Constants.skuList as a one-time in-app product, and
     * keeps the matching entry.
     */
    private fun loadAllSKUs() {
        if (billingClient.isReady) {
            val productId = Constants.skuList[0]
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            val params = QueryProductDetailsParams.newBuilder().setProductList(productList)
            billingClient.queryProductDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (!skuDetailsList.isNullOrEmpty()) {
                        for (skuDetail in skuDetailsList) {
                            if (skuDetail.productId == Constants.skuList[0]) {
                                skuAdDetail = skuDetail
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Restores ownership at startup. Every owned in-app purchase goes to handlePurchase, so ads
     * are removed again for a user who bought remove-ads earlier.
     */
    public fun checkPurchases() {
        try {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, list ->
                if (!list.isNullOrEmpty()) {
                    for (purchase in list) {
                        handlePurchase(purchase)
                    }
                }
            }
        } catch (ex: Exception) {
            logd(ex.toString())
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Only the first product id in the purchase is compared with the remove-ads id.
            if (purchase.products[0] == Constants.skuList[0]) {
                removeAdPermanently()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
        }
    }

    /**
     * For each completed purchase, a match with the remove-ads product removes ads and shows a
     * thank-you alert. Every PURCHASED item is then acknowledged, since Play refunds purchases
     * that stay unacknowledged.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Purchases in any other state, such as pending, are skipped and not acknowledged
                // here.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                if (purchase.products[0] == skuAdDetail.productId) {
                    removeAdPermanently()
                    this.alert(
                        this.getString(R.string.shopthankyou),
                        this.getString(R.string.app_name)
                    ) { }.show()


                }
                acknowledgePurchase(purchase.purchaseToken)
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    private fun acknowledgePurchase(purchaseToken: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {
        }
    }

    /**
     * Saves show_ads=false so later launches skip ad setup, then removes the banner and hides the
     * menu entry. Exceptions are swallowed.
     */
    private fun removeAdPermanently() {
        try {
            val editor = prefs.edit()
            editor.putBoolean("show_ads", false)
            editor.apply()
            binding.theParent.removeView(binding.adView)
            binding.adView.invalidate()
            binding.navView.menu.findItem(R.id.nav_remove_ads).isVisible = false
        } catch (ex: Exception) {

        }
    }

    /**
     * Makes the same view changes as removeAdPermanently but writes no preference. The change
     * lasts only for this activity instance.
     */
    public fun makePro() {
        binding.theParent.removeView(binding.adView)
        binding.adView.invalidate()
        binding.navView.menu.findItem(R.id.nav_remove_ads).isVisible = false
    }
}

/*
 * Routes plan and store actions for MainActivity; bazaar() returns false, so openPlans always
 * switches to tab 2 and never shows the no-sales toast.
 */
package ir.renrovel.app;

final class DistributionPolicy {
    static final String NO_SALES = "فعلاً چیزی برای فروش نداریم.";
    static boolean bazaar() { return false; }
    static void unavailable(MainActivity activity) { activity.toast(NO_SALES); }
    static void openPlans(MainActivity activity) { if (bazaar()) unavailable(activity); else { activity.capture(); activity.hideKeyboard(); activity.tab = 2; activity.render(); } }
    static void openBazaar(MainActivity activity) { activity.external("https://cafebazaar.ir/app/ir.renrovel.app"); }
}

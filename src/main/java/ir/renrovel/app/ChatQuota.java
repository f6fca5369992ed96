/*
 * Decides from the advertising-status object whether sending must stop because the request quota
 * is used up, and builds the notice shown when it is. Both monthly and blocked require
 * QuotaPolicy.exhausted to pass first. message picks the monthly wording when the monthly list
 * names requests, and otherwise the daily wording with the wait from AdsHours.hours.
 */
package ir.renrovel.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatQuota{
static final class AdsHours{
	/**
	 * A missing map or key means 7; anything below 1 shows as 1.
	 */
	static String hours(JSONObject m){long h=m!=null?m.optLong("cooldown_hours",7L):7L;return String.format(new Locale("fa"),"%d",Long.valueOf(Math.max(1L,h)));}
		}
/**
 * A null array gives false, and only entries whose metric is exactly "requests" count. Other
 * metrics in the list never block sending.
 */
static boolean contains(JSONArray a){for(int i=0;a!=null&&i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&"requests".equals(o.optString("metric")))return true;}return false;}

static boolean monthly(JSONObject m){return QuotaPolicy.exhausted(m)&&contains(m.optJSONArray("monthly_exhausted"));}

/**
 * Besides a "requests" entry in either exhausted list, a day.requests of exactly 0 also blocks; an
 * absent key does not.
 */
static boolean blocked(JSONObject m){if(!QuotaPolicy.exhausted(m))return false;if(monthly(m)||contains(m.optJSONArray("short_exhausted")))return true;JSONObject r=m.optJSONObject("remaining");JSONObject d=r==null?null:r.optJSONObject("day");return d!=null&&d.has("requests")&&d.optLong("requests",-1)==0;}

static String message(JSONObject m){return monthly(m)?"سهمیهٔ ماهانهٔ پیام شما تمام شده است. جزئیات در بخش دسترسی‌ها.":"مصرف روزانهٔ شما تمام شده؛ "+AdsHours.hours(m)+" ساعت صبر کنید.";}
}

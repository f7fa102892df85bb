/*
 * Builds the app's page addresses by putting the main-domain string resource in front of a path
 * resource. Every getter reads the resources from the given context on each call.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;

public class URLBuilder {
    public static String GetDomain(Context context){
        return context.getResources().getString(R.string.url_main);
    }

    public static String GetStartPage(Context context){
        String url = context.getResources().getString(R.string.url_sub);
        // The saved install referrer is joined with "&", so url_sub must already hold a query
        // part. If no referrer is stored, getInstallReferrer returns "" and the URL ends in a bare
        // "&".
        url += "&" + Utils.getInstallReferrer(context);
        return GetDomain(context) + url;
    }

    public static String GetLogin(Context context){
        return  GetDomain(context) + context.getResources().getString(R.string.url_login);
    }

    public static String GetSignUp(Context context){
        return  GetDomain(context) + context.getResources().getString(R.string.url_signup);
    }

    public static String GetPushSettings(Context context){
        return  GetDomain(context) + context.getResources().getString(R.string.url_push_settings);
    }

    public static String GetProducts(Context context){
        return  GetDomain(context) + context.getResources().getString(R.string.url_products);
    }

    public static String GetVideoReward(Context context){
        return  GetDomain(context) + context.getResources().getString(R.string.url_video_reward);
    }
}

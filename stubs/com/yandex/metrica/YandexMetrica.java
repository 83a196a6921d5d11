// Stand-in for the analytics service: the real library needs an API key the project does not hold
// and reports to the vendor's servers, so this one only logs each event.
package com.yandex.metrica;

import android.util.Log;

public class YandexMetrica {

    public static void reportEvent(String eventName) {
        Log.i("YandexMetrica", eventName);
    }
}

package com.tornevex.HouseOfFun.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.R;

import java.util.Locale;

/**
 * Home-screen widget for the collect hourly bonus. It draws the state Alarm stores under the
 * CollectHourlyWidget* keys of the "HOFActivity" preferences: the wheel shows the timer art of the
 * current step with the time left until the collect time, or the collect art once it has passed;
 * below it the coins amount; the increase and turbo badges. Tapping it opens the game.
 */
public class CollectHourlyWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "CollectHourlyWidget";

    private static final int[] STATE_TIMER = {
            R.drawable.state_timer_0, R.drawable.state_timer_1, R.drawable.state_timer_2,
            R.drawable.state_timer_3, R.drawable.state_timer_4 };
    private static final int[] STATE_COLLECT = {
            R.drawable.state_collect_0, R.drawable.state_collect_1, R.drawable.state_collect_2,
            R.drawable.state_collect_3, R.drawable.state_collect_4 };

    /**
     * Alarm asks for a redraw with an APPWIDGET_UPDATE that carries no widget ids, which
     * AppWidgetProvider would drop, so the ids of every placed widget are looked up here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, CollectHourlyWidgetProvider.class));
            onUpdate(context, appWidgetManager, ids);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        Log.i(TAG, "CollectHourlyWidget update, widgets: " + appWidgetIds.length);
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        SharedPreferences settings = context.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
        long timestamp = settings.getLong("CollectHourlyWidgetTimestamp", 0);
        String amount = settings.getString("CollectHourlyWidgetAmount", "");
        int currentStep = settings.getInt("CollectHourlyWidgetCurrentStep", 0);
        boolean isIncrease = settings.getBoolean("CollectHourlyWidgetIsIncrease", false);
        boolean isTurbo = settings.getBoolean("CollectHourlyWidgetIsTurbo", false);

        int step = Math.max(0, Math.min(currentStep, STATE_TIMER.length - 1));
        long remaining = timestamp - System.currentTimeMillis();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.collect_hourly_widget_layout);
        if (remaining > 0) {
            views.setImageViewResource(R.id.wheelOfFunSpin, STATE_TIMER[step]);
            views.setViewVisibility(R.id.timerLayer, View.VISIBLE);
            views.setTextViewText(R.id.collectHourlyTime, formatRemaining(remaining));
        } else {
            views.setImageViewResource(R.id.wheelOfFunSpin, STATE_COLLECT[step]);
            views.setViewVisibility(R.id.timerLayer, View.GONE);
        }

        views.setImageViewResource(R.id.coinsImage, R.drawable.icon_coins);
        views.setTextViewText(R.id.collectHourlyAmount, amount != null ? amount : "");
        views.setImageViewResource(R.id.increaseImage, R.drawable.icon_increase);
        views.setViewVisibility(R.id.increaseLayer, isIncrease ? View.VISIBLE : View.GONE);
        views.setImageViewResource(R.id.turboImage, R.drawable.icon_turbo);
        views.setViewVisibility(R.id.turboLayer, isTurbo ? View.VISIBLE : View.GONE);

        Intent launch = new Intent(context, HOFActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetView, pendingIntent);
        return views;
    }

    /**
     * Alarm redraws the widget once a minute, so the time left is shown as HH:MM, rounded up: the
     * last minute still reads 00:01.
     */
    private static String formatRemaining(long remainingMs) {
        long minutes = (remainingMs + 60 * 1000 - 1) / (60 * 1000);
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}

/*
 * Gates a step on the user's membership in a channel. checkAndProceed first honours a cached
 * positive answer in the viral_prefs preferences; otherwise it asks the server and, on a negative
 * answer, shows a dialog the user cannot dismiss, with a join button and a verify button. The same
 * query, parse and cache write appear twice, once in checkAndProceed and once behind the verify
 * button, and both use the same two preference keys. Results, UI work and callbacks are all moved
 * onto the main thread. Every path that reaches the callback passes true, including network and
 * parse failures.
 */
package com.draronia.videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ChannelChecker {
    private static final String CHANNEL_LINK = "https://t.me/+EXAMPLEINVITE";
    /**
     * Calls strip ApiManager.BASE_URL out of this full URL, so ApiManager.post receives what
     * remains after the base.
     */
    private static final String CHECK_URL = "https://rewards.example/api/user/check_channel.php";

    /**
     * Callers continue in onResult. Every call made from this class passes true.
     */
    public interface CheckCallback {
        void onResult(boolean isMember);
    }

    public static void checkAndProceed(Activity activity, CheckCallback callback) {
        // Both values come from the same preferences file. A missing timestamp reads as 0 and a
        // missing flag reads as false, so an empty cache never short-circuits.
        long lastCheck = activity.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).getLong("channel_check_time", 0);
        boolean cachedResult = activity.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).getBoolean("channel_is_member", false);

        // A positive membership result is trusted for 10 minutes
        if (cachedResult && (System.currentTimeMillis() - lastCheck < AppConstants.CHANNEL_CACHE_DURATION_MS)) {
            callback.onResult(true);
            return;
        }

        String token = UserManager.getToken(activity);
        // If CHECK_URL does not contain BASE_URL, replace leaves it unchanged and the full URL is
        // passed through as is.
        ApiManager.post(CHECK_URL.replace(ApiManager.BASE_URL, ""), "{\"token\":\"" + token + "\"}", new ApiManager.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Posting to the main looper makes the preference write, the dialog and the
                // callback run on the main thread, whatever thread ApiManager calls back on.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                        // A missing is_member key counts as not being a member.
                        boolean isMember = json.has("is_member") && json.get("is_member").getAsBoolean();

                        // The fresh answer and the current time are both stored. A false is
                        // written too, but only a true is ever read back as a shortcut.
                        activity.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).edit()
                                .putBoolean("channel_is_member", isMember)
                                .putLong("channel_check_time", System.currentTimeMillis())
                                .apply();

                        if (isMember) {
                            callback.onResult(true);
                        } else {
                            showJoinDialog(activity, callback);
                        }
                    } catch (Exception e) {
                        // A body that is not a JSON object, or fails to parse at all, lets the
                        // user proceed instead of blocking them.
                        callback.onResult(true);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Errors also proceed with true and write no cache, so the next call asks the
                // server again.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(true));
            }
        });
    }

    private static void showJoinDialog(Activity activity, CheckCallback callback) {
        // The dialog body is built in code: an icon, title and description, then full-width join
        // and verify buttons stacked vertically.
        LinearLayout dialogView = new LinearLayout(activity);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setBackgroundColor(Color.parseColor("#141414"));
        dialogView.setPadding(dp(activity,24), dp(activity,20), dp(activity,24), dp(activity,20));
        dialogView.setGravity(Gravity.CENTER);

        TextView icon = new TextView(activity);
        icon.setText("\uD83D\uDCE2");
        icon.setTextSize(40);
        icon.setGravity(Gravity.CENTER);
        icon.setPadding(0, 0, 0, dp(activity,12));
        dialogView.addView(icon);

        TextView title = new TextView(activity);
        title.setText("Join Our Channel");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(activity,8));
        dialogView.addView(title);

        TextView desc = new TextView(activity);
        desc.setText("Join our Telegram channel to continue. Get updates, new videos, and exclusive content!");
        desc.setTextColor(Color.parseColor("#999999"));
        desc.setTextSize(12);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(dp(activity,2), 1f);
        desc.setPadding(0, 0, 0, dp(activity,20));
        dialogView.addView(desc);

        TextView joinBtn = new TextView(activity);
        joinBtn.setText("\uD83D\uDCF1  JOIN CHANNEL");
        joinBtn.setTextColor(Color.WHITE);
        joinBtn.setTextSize(14);
        joinBtn.setTypeface(Typeface.DEFAULT_BOLD);
        joinBtn.setGravity(Gravity.CENTER);
        joinBtn.setPadding(dp(activity,16), dp(activity,14), dp(activity,16), dp(activity,14));
        GradientDrawable joinBg = new GradientDrawable();
        joinBg.setCornerRadius(dp(activity,10));
        joinBg.setColor(Color.parseColor("#2AABEE"));
        joinBtn.setBackground(joinBg);
        LinearLayout.LayoutParams joinLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        joinLp.bottomMargin = dp(activity,10);
        joinBtn.setLayoutParams(joinLp);
        // Opens the channel link with ACTION_VIEW. If no app can handle it, the exception is
        // caught and the dialog simply stays open.
        joinBtn.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CHANNEL_LINK));
                activity.startActivity(i);
            } catch (Exception e) {}
        });
        dialogView.addView(joinBtn);

        TextView verifyBtn = new TextView(activity);
        verifyBtn.setText("\u2705  I'VE JOINED — VERIFY");
        verifyBtn.setTextColor(Color.parseColor("#4ADE80"));
        verifyBtn.setTextSize(12);
        verifyBtn.setTypeface(Typeface.DEFAULT_BOLD);
        verifyBtn.setGravity(Gravity.CENTER);
        verifyBtn.setPadding(dp(activity,16), dp(activity,12), dp(activity,16), dp(activity,12));
        GradientDrawable verifyBg = new GradientDrawable();
        verifyBg.setCornerRadius(dp(activity,10));
        verifyBg.setStroke(dp(activity,2), Color.parseColor("#4ADE80"));
        // The eight-digit form is AARRGGBB, so the fill is the stroke's green at alpha 0x15 out of
        // 0xFF.
        verifyBg.setColor(Color.parseColor("#154ADE80"));
        verifyBtn.setBackground(verifyBg);
        verifyBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialogView.addView(verifyBtn);

        // A non-cancelable dialog ignores back presses and outside taps, so it closes only through
        // the dismiss calls in the verify flow.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null) {
            // A transparent window background removes the dialog's default frame, leaving the
            // body's own dark color as the visible surface.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // This listener is attached only after the dialog is created because it has to capture the
        // dialog in order to dismiss it.
        verifyBtn.setOnClickListener(v -> {
            verifyBtn.setText("CHECKING...");
            // Disabling the button blocks repeat taps from starting parallel checks while one is
            // pending.
            verifyBtn.setEnabled(false);

            // The cached answer is cleared first, so if the request then fails nothing stale
            // remains and the next checkAndProceed asks the server again.
            activity.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).edit()
                    .remove("channel_check_time")
                    .remove("channel_is_member")
                    .apply();

            // The query is sent 1500 ms after the tap, and the button reads CHECKING... during the
            // wait and the request.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                String token = UserManager.getToken(activity);
                ApiManager.post(CHECK_URL.replace(ApiManager.BASE_URL, ""), "{\"token\":\"" + token + "\"}", new ApiManager.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                                boolean isMember = json.has("is_member") && json.get("is_member").getAsBoolean();

                                activity.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).edit()
                                        .putBoolean("channel_is_member", isMember)
                                        .putLong("channel_check_time", System.currentTimeMillis())
                                        .apply();

                                if (isMember) {
                                    // The dialog is dismissed before the callback runs, so the
                                    // caller continues with it already gone.
                                    dialog.dismiss();
                                    callback.onResult(true);
                                } else {
                                    verifyBtn.setText("\u274C NOT JOINED YET — TRY AGAIN");
                                    verifyBtn.setTextColor(Color.parseColor("#F87171"));
                                    // The button is re-enabled at once for a retry, and the red
                                    // text reverts to the green verify label after 2000 ms.
                                    verifyBtn.setEnabled(true);
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        verifyBtn.setText("\u2705  I'VE JOINED — VERIFY");
                                        verifyBtn.setTextColor(Color.parseColor("#4ADE80"));
                                    }, 2000);
                                }
                            } catch (Exception e) {
                                // A parse failure here also dismisses the dialog and proceeds,
                                // just as it does in checkAndProceed.
                                dialog.dismiss();
                                callback.onResult(true);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            dialog.dismiss();
                            callback.onResult(true);
                        });
                    }
                });
            }, 1500);
        });

        dialog.show();
    }

    /**
     * Uses the same truncating dp-to-pixel conversion as the badge helper: at density 3, 24 dp
     * becomes 72 px.
     */
    private static int dp(Activity a, int d) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, d, a.getResources().getDisplayMetrics());
    }
}

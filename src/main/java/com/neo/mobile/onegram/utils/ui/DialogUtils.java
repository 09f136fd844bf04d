/*
 * Builds and shows the app's modal dialogs: confirmations, a player overflow menu, subtitle-sync
 * and playback-speed steppers, minute and second pickers, text and URL input, radio lists, delete
 * prompts and media info sheets. Each show method inflates a layout, wires click handlers that
 * report through a small callback interface declared beside it, and shows an AlertDialog. Every
 * show method first returns if the Activity is finishing. The two static fields hold the running
 * subtitle offset and speed between clicks of their stepper dialogs. The info dialogs read tags
 * with MediaMetadataRetriever, and switch to the item's file descriptor when one is set.
 */
package com.neo.mobile.onegram.utils.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.DeleteItemInfo;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.KeyboardUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.SizeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds only static methods; nothing here needs an instance, and the static fields below are
 * shared by every dialog that uses them.
 */
public class DialogUtils implements Protocol1Gram {
    /**
     * Receives the subtitle offset in milliseconds after each minus, plus or reset press in
     * showSubtitleSyncDialog. The dialog shows this value in seconds.
     */
    public interface SyncChangeListener {
        void onChanged(long sync);
    }

    /**
     * Running subtitle offset in milliseconds. showSubtitleSyncDialog reseeds it from currentSync
     * on every call, and the button handlers change it in place. Because it is static, a second
     * sync dialog opened while one is still showing would reseed the value that the first dialog's
     * buttons also change.
     */
    private static long nSync;
    /**
     * Current speed multiplier for showSpeedEditDialog. It is reseeded on each call, stepped by
     * 0.1 within the 0.5 and 4.0 guards in the handlers, and set to 1.0 by reset.
     */
    private static float cSpeed;

    /**
     * Shows a non-cancelable white dialog with an embedded rectangle ad. Cancel is wired at once.
     * The OK button gets its colour and click listener only inside the ad callbacks, so pressing
     * OK does nothing until the ad request either loads or fails.
     */
    public static void showEndingDialog(Activity ctx, final ButtonClickListener listener) {
        // Nothing is inflated or shown for an Activity that is already finishing; the same check
        // opens every show method in this class.
        if (ctx.isFinishing()) return;

        final View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_ending, null);
        TextView cancelBtn = v.findViewById(R.id.eding_btn_cancel);
        final TextView okBtn = v.findViewById(R.id.eding_btn_ok);

        // setCancelable(false) blocks the back key, and setCanceledOnTouchOutside(false) below
        // blocks outside taps, so only the two buttons can close this dialog.
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).setCancelable(false).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The window attributes are read and written after show(), so the width applies to the
        // window that show() created. The width comes from SizeUtils.getChangeWidth with 960 as
        // its argument.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = SizeUtils.getInstance().getChangeWidth(960);
        dialog.getWindow().setAttributes(params);

        // The listener runs before dismiss, so the callback still sees the dialog on screen while
        // it acts.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked();
                dialog.dismiss();
            }
        });
        // The ad view is built with a placement id and the 250-high rectangle size, then added to
        // the adViewEnding container inside the inflated layout.
        AdView adView = new AdView(ctx, "YOUR_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
        LinearLayout adViewContainer = v.findViewById(R.id.adViewEnding);
        adViewContainer.addView(adView);
        // onError and onAdLoaded do the same work: colour the OK button and attach its click
        // handler. OK therefore becomes usable whether or not an ad is shown.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                okBtn.setBackgroundColor(Color.parseColor("#f3483f"));
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onOkClicked();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onAdLoaded(Ad ad) {
                okBtn.setBackgroundColor(Color.parseColor("#f3483f"));
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onOkClicked();
                        dialog.dismiss();
                    }
                });
            }

            // Ad clicks and impressions need no action in this dialog.
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // The request starts only after the listener is attached, so neither completion callback
        // can fire before there is something to receive it.
        adView.loadAd();
    }

    /**
     * cancelable controls only the back key; touching outside never cancels. Each button calls the
     * listener first and then dismisses.
     */
    public static void showNoticeDialog(Activity ctx, String title, String body, String okstr, String calstr, boolean cancelable, final ButtonClickListener listener) {
        if (ctx.isFinishing()) return;

        final View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_notice, null);
        TextView titleTxt = v.findViewById(R.id.dialog_notice_txt_title);
        TextView bodyText = v.findViewById(R.id.dialog_notice_txt_content);

        TextView cancelBtn = v.findViewById(R.id.dialog_notice_btn_cancel);
        TextView okBtn = v.findViewById(R.id.dialog_notice_btn_ok);

        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).setCancelable(cancelable).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        // A transparent window background leaves the inflated layout's own background as the only
        // visible one.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // This is the same sizing step as the ending dialog, with 920 as the base value instead of
        // 960.
        params.width = SizeUtils.getInstance().getChangeWidth(920);
        dialog.getWindow().setAttributes(params);

        titleTxt.setText(title);
        bodyText.setText(body);
        okBtn.setText(okstr);
        cancelBtn.setText(calstr);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked();
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOkClicked();
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the builder's built-in title, message and buttons instead of a custom layout. The
     * dialog is never cancelable. With enforce set, OK is the only button, so the user can leave
     * only by pressing it. The built-in buttons close the dialog themselves, so the OK handler
     * does not call dismiss.
     */
    public static void showVersionCheckDialog(final Activity ctx, boolean enforce, String body, final ButtonClickListener listener) {
        if (ctx.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle2);
        builder.setTitle(ctx.getResources().getString(R.string.util_dialog_update));
        builder.setMessage(body);
        builder.setCancelable(false);
        builder.setPositiveButton(ctx.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOkClicked();
            }
        });

        // A cancel button is added only when the update is optional. Its handler dismisses first
        // and then reports the cancel.
        if (!enforce) {
            builder.setNegativeButton(ctx.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onCancelClicked();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Callback used by showBasicTextDialog. ButtonClickListener below has the same two events
     * under other names and serves the ending, notice and version-check dialogs.
     */
    public interface OnClickListener {
        void onOkClick();

        void onCancelClick();
    }

    public interface ButtonClickListener {
        void onOkClicked();

        void onCancelClicked();
    }

    /**
     * The dialog's cancelable state comes from cancelable. Touch outside is left at the builder
     * default.
     */
    public static void showBasicTextDialog(Activity ctx, String titleText, String contentText, boolean cancelable, final OnClickListener listener) {
        if (ctx.isFinishing()) return;
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_text, null);
        TextView titleTxt = v.findViewById(R.id.dialog_basic_txt_title);
        TextView contentTxt = v.findViewById(R.id.dialog_basic_txt_content);
        TextView cancelBtn = v.findViewById(R.id.dialog_cancel_btn);
        TextView okBtn = v.findViewById(R.id.dialog_ok_btn);
        titleTxt.setText(titleText);
        contentTxt.setText(contentText);
        // The layout is a plain text dialog. Its buttons call the listener first and dismiss
        // second, as in showNoticeDialog.
        AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).setCancelable(cancelable).create();
        dialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick();
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOkClick();
                dialog.dismiss();
            }
        });
    }

    /**
     * One callback for each entry of the menu built by showEtcMenuDialog, in the order the entries
     * are wired there.
     */
    public interface ItemClickListener {

        void onSubTitleClicked();

        void onSyncSubTitleClicked();

        void onABRepeatClicked();

        void onSpeedClicked();

        void onSetSleepTime();

        void onFileInfoClicked();

        void onGuideClicked();

    }

    /**
     * Shows a title-less, undimmed menu pinned to the top right. It is half the display width and
     * sits 48dp below the top edge. Each entry dismisses the menu before calling its callback, so
     * a callback that opens another dialog, such as the sync or speed stepper, does so with this
     * menu already gone.
     */
    public static void showEtcMenuDialog(final Activity ctx, final ItemClickListener listener) {
        if (ctx.isFinishing()) return;
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_etc_menu, null);
        EtcMenuTextView addSubtitleTxt = view.findViewById(R.id.etc_menu_txt_add_subtitle);
        EtcMenuTextView syncSubtitleTxt = view.findViewById(R.id.etc_menu_txt_sync_subtitle);
        EtcMenuTextView abRepeatTxt = view.findViewById(R.id.etc_menu_txt_ab_repeat);
        EtcMenuTextView addPlaySpeedTxt = view.findViewById(R.id.etc_menu_txt_add_playspeed);
        EtcMenuTextView setSleepTimeTxt = view.findViewById(R.id.etc_menu_txt_set_sleep_time);
        EtcMenuTextView addFileInfoTxt = view.findViewById(R.id.etc_menu_txt_add_fileinfo);
        EtcMenuTextView addGuideTxt = view.findViewById(R.id.etc_menu_txt_add_guid);

        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(true)
                .create();
        // The title feature must be requested before show() installs the content, so this call
        // comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Half of SizeUtils' display width; a display width of 1080 gives a 540-wide menu.
        lp.width = SizeUtils.getInstance().getDisplayWidth() / 2;
        // With TOP gravity, lp.y pushes the window down from the top edge by 48dp, converted to
        // pixels for this context.
        lp.y = SizeUtils.getInstance().convertDpToPixels(48, ctx);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the menu at full brightness, so it
        // reads as a dropdown and not as a modal sheet.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        window.setAttributes(lp);

        addSubtitleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onSubTitleClicked();
            }
        });
        syncSubtitleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onSyncSubTitleClicked();
            }
        });
        abRepeatTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onABRepeatClicked();
            }
        });
        addPlaySpeedTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onSpeedClicked();
            }
        });
        setSleepTimeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onSetSleepTime();
            }
        });
        addFileInfoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onFileInfoClicked();
            }
        });
        addGuideTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onGuideClicked();
            }
        });
    }

    /**
     * A stepper that moves the subtitle offset by 200 ms per press. Each change is reported at
     * once through onChanged, so the player can apply it while the dialog is open. There is no
     * confirm step: close only dismisses, and the last reported value stands. Reset returns the
     * offset to 0.
     */
    public static void showSubtitleSyncDialog(final Activity ctx, long currentSync, final SyncChangeListener listener) {
        if (ctx.isFinishing()) return;
        final View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_edit_sync_subtitle, null);
        CustomImageView minusBtn = v.findViewById(R.id.edit_sync_subtitle_btn_minus);
        CustomImageView plusBtn = v.findViewById(R.id.edit_sync_subtitle_btn_plus);

        CustomImageView closeBtn = v.findViewById(R.id.edit_sync_subtitle_btn_close);
        CustomImageView resetBtn = v.findViewById(R.id.edit_sync_subtitle_btn_reset);

        final TextView sync = v.findViewById(R.id.edit_sync_subtitle_txt_sync);
        nSync = currentSync;
        // The label shows milliseconds as seconds with one decimal. For example, 1500 becomes
        // "1.5" plus the localized second string. String.format uses the default locale, so the
        // decimal separator follows the device settings.
        sync.setText(String.format("%.1f", nSync / 1000f) + " " + ctx.getString(R.string.str_second));

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no lower or upper bound; pressing minus from 0 gives -200, shown as
                // "-0.2".
                nSync -= 200;
                sync.setText(String.format("%.1f", nSync / 1000f) + " " + ctx.getString(R.string.str_second));
                listener.onChanged(nSync);
            }
        });
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nSync += 200;
                sync.setText(String.format("%.1f", nSync / 1000f) + " " + ctx.getString(R.string.str_second));
                listener.onChanged(nSync);
            }
        });
        sync.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The dialog is created after the stepper handlers, which do not need it. Close needs the
        // dialog reference, so it is wired after creation.
        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setView(v)
                .setCancelable(true)
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Fixed 240dp width, centred without dimming, matching the speed dialog's sizing.
        lp.width = SizeUtils.getInstance().convertDpToPixels(240, ctx);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        // Closing does not call the listener, because every change has already been reported.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset sets the shared offset to 0, refreshes the label and reports 0, just like
                // a step press.
                nSync = 0;
                sync.setText(String.format("%.1f", nSync / 1000f) + " " + ctx.getString(R.string.str_second));
                listener.onChanged(nSync);
            }
        });
    }

    /**
     * Receives the minutes chosen in showTimerSetting; that dialog never reports 0.
     */
    public interface OnSelectListener {
        void OnSelectTime(int time);
    }

    /**
     * Lets the user pick minutes on a seek bar whose label follows the progress. On OK, the value
     * is read back by CommonUtils.stringTrimNumber from the label text, not from the seek bar.
     * Zero is refused with a toast and the dialog stays open. Cancel closes without calling the
     * listener.
     */
    public static void showTimerSetting(final Activity ctx, String title, int spinTime, final OnSelectListener listener) {
        if (ctx.isFinishing()) return;
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_timer, null);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        // The dialog is shown before the views are looked up; the views belong to the inflated
        // layout, so lookup order does not matter.
        dialog.show();

        TextView titleTxt = view.findViewById(R.id.dialog_timer_txt_title);
        final TextView txtMin = view.findViewById(R.id.dialog_timer_txt_min);
        SeekBar bar = view.findViewById(R.id.dialog_timer_sb_min);
        TextView cancelBtn = view.findViewById(R.id.dialog_timer_btn_cancel);
        TextView okBtn = view.findViewById(R.id.dialog_timer_btn_ok);

        // The starting label is set by hand, because setProgress below runs before the change
        // listener is attached and so does not update it.
        txtMin.setText(String.valueOf(spinTime) + ctx.getString(R.string.str_minute));

        bar.setProgress(spinTime);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtMin.setText(String.valueOf(progress) + ctx.getString(R.string.str_minute));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        titleTxt.setText(title);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, a bar moved to 30 leaves the label as "30" plus the minute string,
                // and this line then yields the number that is reported.
                int minutes = CommonUtils.stringTrimNumber(txtMin.getText().toString());
                // A zero result leaves the dialog open and asks the user to set a time, so the
                // callback never sees 0.
                if (minutes == 0) {
                    ToastUtils.getInstance().showToast(ctx.getString(R.string.str_set_your_sleep_time));
                    return;
                }
                listener.OnSelectTime(minutes);
                dialog.dismiss();
            }
        });
    }


    /**
     * Receives the playback speed multiplier after each minus, plus or reset press in
     * showSpeedEditDialog.
     */
    public interface SpeedChangeListener {
        void onChanged(float speed);
    }

    /**
     * A stepper for playback speed in steps of 0.1. Minus is ignored at or below 0.5 and plus at
     * or above 4.0. Each change is reported at once, reset sets 1.0, and close only dismisses. The
     * TextWatcher enables and disables the buttons from the label text.
     */
    public static void showSpeedEditDialog(final Activity ctx, float currentSpeed, final SpeedChangeListener listener) {
        if (ctx.isFinishing()) return;
        final View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_play_speed, null);
        final CustomImageView minus = v.findViewById(R.id.play_speed_btn_minus);
        final CustomImageView plus = v.findViewById(R.id.play_speed_btn_plus);

        CustomImageView closeBtn = v.findViewById(R.id.play_speed_btn_close);
        CustomImageView resetBtn = v.findViewById(R.id.play_speed_btn_reset);

        final TextView speed = v.findViewById(R.id.play_speed_txt_speed);
        cSpeed = currentSpeed;
        speed.setText(String.format("%.1f", cSpeed) + " x");
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once cSpeed is at or below 0.5, further minus presses change nothing and report
                // nothing.
                if (cSpeed <= 0.5f) return;
                cSpeed -= 0.1f;
                speed.setText(String.format("%.1f", cSpeed) + " x");
                listener.onChanged(cSpeed);
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once cSpeed is at or above 4.0, further plus presses change nothing and report
                // nothing.
                if (cSpeed >= 4.f) return;
                cSpeed += 0.1f;
                speed.setText(String.format("%.1f", cSpeed) + " x");
                listener.onChanged(cSpeed);
            }
        });

        // The watcher is added after the first label is set, so the buttons' enabled states first
        // update on the first step or reset; until then, only the guards in the click handlers
        // enforce the bounds.
        speed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check compares the formatted label, not cSpeed. For example, stepping from
                // 3.9 formats as "4.0 x" and disables plus, and any other value enables it again.
                if (s.toString().equals("4.0 x")) {
                    plus.setEnabled(false);
                } else {
                    plus.setEnabled(true);
                }

                if (s.toString().equals("0.5 x")) {
                    minus.setEnabled(false);
                } else {
                    minus.setEnabled(true);
                }
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setView(v)
                .setCancelable(true)
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = SizeUtils.getInstance().convertDpToPixels(240, ctx);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset returns to normal speed. Its label change also runs the watcher, which
                // re-enables both buttons.
                cSpeed = 1.0f;
                speed.setText(String.format("%.1f", cSpeed) + " x");
                listener.onChanged(cSpeed);
            }
        });
    }

    /**
     * Shows name, path, size, modification date, MIME type, resolution and duration for a media
     * item. Tags come from a retriever on the item's path, or on its file descriptor when one is
     * set. If no retriever could be prepared, a toast is shown and the dialog is never built.
     */
    public static void showFileInfoDialog(Activity ctx, MediaItem item) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_videofile_info, null);
        TextView fileNameTxt = view.findViewById(R.id.dialog_videofile_txt_file_name);
        TextView filePathTxt = view.findViewById(R.id.dialog_videofile_txt_file_path);
        TextView fileSizeTxt = view.findViewById(R.id.dialog_videofile_txt_file_size);
        TextView changeDateTxt = view.findViewById(R.id.dialog_videofile_txt_file_change_date);
        TextView fileTypeTxt = view.findViewById(R.id.dialog_videofile_txt_file_type);
        TextView resolutionTxt = view.findViewById(R.id.dialog_videofile_txt_file_resolution);
        TextView playTimeTxt = view.findViewById(R.id.dialog_videofile_txt_file_play_time);
        CustomImageView closeBtn = view.findViewById(R.id.dialog_videofile_btn_close);

        MediaMetadataRetriever retriever = null;
        // The retriever is created inside the try, so if the file cannot be opened it stays null.
        // The stream is closed by try-with-resources once setDataSource has run.
        try (FileInputStream fs = new FileInputStream(item.path)) {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fs.getFD());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Unreadable media data: no retriever, so the not-found toast below is shown.
            CommonUtils.releaseRetriever(retriever);
            retriever = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file descriptor on the item replaces any retriever made from the path. This also
        // supplies one when the path could not be opened.
        if (item.fileDescriptor != null) {
            CommonUtils.releaseRetriever(retriever);
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(item.fileDescriptor);
        }
        //파일에 심각한 결함있는경우

        if (retriever == null) {
            ToastUtils.getInstance().showToast(ctx.getResources().getString(R.string.activity_player_not_found_path));
            return;
        }

        // File.lastModified returns 0 for a missing file, so the date then falls back to the
        // epoch.
        File file = new File(item.path);
        //변경날짜 long명시
        Date changeDate = new Date(file.lastModified());
        //파일타입
        String type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        //재생시간
        String playTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // With no duration tag, "000000" parses to 0 below, so the play time shows a zeroed time.
        if (playTime == null) {
            playTime = "000000";
        }
        //파일이름
        fileNameTxt.setText(CommonUtils.trimToFileName(item.path));
        //파일경로
        filePathTxt.setText(item.path);
        //파일크기
        fileSizeTxt.setText(CommonUtils.getFileSizeString(item.desc) + " (" + CommonUtils.ToNumberString(item.desc) + "byte)");
        //변경날짜
        changeDateTxt.setText(CommonUtils.dateToFormattedString(ctx.getResources().getString(R.string.util_dialog_format_date), changeDate));
        //파일타입
        fileTypeTxt.setText(type);
        //해상도
        if(TextUtils.isEmpty(item.resolution)){
            resolutionTxt.setText((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) == null
                    ? 0 : Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)))
                    + "X" + (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    == null ? 0 : Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))));
        }else{
            resolutionTxt.setText(item.resolution);
        }
        // Released after the last tag read and before the dialog is shown, so the dialog never
        // holds the retriever.
        CommonUtils.releaseRetriever(retriever);
        //재생시간
        String formattedPlayTime = CommonUtils.longToFormattedString("%02d:%02d:%02d", Long.parseLong(playTime));
        playTimeTxt.setText(formattedPlayTime);
        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(true)
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        // Only gravity, background and dimming change here; the attributes are written back
        // without a width, so the layout's own width is kept.
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public interface UrlPlayListener {
        void onUrlPlay(String url);
    }

    /**
     * Reuses the single-field edit layout to ask for a URL. An empty field shows a toast and keeps
     * the dialog open. Any other text is passed to onUrlPlay exactly as typed, and the dialog then
     * closes.
     */
    public static void showUrlPlayDialog(final Activity ctx, final UrlPlayListener listener) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_edit, null);
        TextView titleTxt = view.findViewById(R.id.dialog_basic_edit_txt_title);
        final EditText edtUrlSearch = view.findViewById(R.id.dialog_basic_edit_edt_value);
        TextView cancelBtn = view.findViewById(R.id.dialog_basic_edit_btn_cancel);
        TextView okBtn = view.findViewById(R.id.dialog_basic_edit_btn_ok);

        titleTxt.setText(ctx.getResources().getString(R.string.util_dialog_input_url));
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        dialog.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtUrlSearch.getText().length() == 0) {
                    ToastUtils.getInstance().showToast(ctx.getResources().getString(R.string.util_dialog_input_url));
                    return;
                }
                listener.onUrlPlay(edtUrlSearch.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Receives the checked row from the radio list dialogs; the value is the radio button id,
     * which is the array index.
     */
    public interface OnItemClickListener {
        void onItemClicked(int row);
    }

    /**
     * Builds one radio button per entry under a subtitle-select title and reports the checked
     * index on OK. Cancel closes without a callback. A selectedItem outside the array leaves
     * nothing checked; OK then reports -1, which RadioGroup returns when nothing is checked.
     */
    public static void showSubTitleListDialog(Activity ctx, String[] array, int selectedItem, final OnItemClickListener listener) {
        if (ctx.isFinishing()) return;
        View detailView = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_radio, null);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.str_subtitle_select)).setView(detailView).setCancelable(true).create();

        final RadioGroup radioGroup = detailView.findViewById(R.id.dialog_basic_radio_radiogroup);
        TextView cancelBtn = detailView.findViewById(R.id.dialog_basic_radio_btn_cancel);
        TextView okBtn = detailView.findViewById(R.id.dialog_basic_radio_btn_ok);

        int indent = SizeUtils.getInstance().convertDpToPixels(10, ctx);
        for (int i = 0; i < array.length; i++) {
            RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            CustomRadioButton radioButton = new CustomRadioButton(ctx);
            radioButton.setPadding(indent, indent, indent, indent);
            // Null entries are shown as empty rows. The storage root prefix is shortened, so
            // "/storage/emulated/0/Movies/a.srt" is shown as ".../Movies/a.srt".
            String title = (array[i] != null ? array[i].replace("/storage/emulated/0", "...") : "");
            radioButton.setText(title);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // An empty StateListDrawable replaces the default radio indicator, so no circle is
            // drawn beside the text.
            radioButton.setButtonDrawable(new StateListDrawable());
            radioButton.setBackgroundResource(android.R.color.transparent);
            radioButton.setLayoutParams(rprms);
            // Ids are the row indexes 0 to n-1, so getCheckedRadioButtonId maps straight back to
            // the array position the caller passed in.
            radioButton.setId(i);

            if (i == selectedItem) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }
        // The dialog is shown only after every radio button has been added.
        dialog.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(radioGroup.getCheckedRadioButtonId());
                dialog.dismiss();
            }
        });
    }

    /**
     * Same as showSubTitleListDialog but without a title or path shortening; each entry is passed
     * to setText unchanged.
     */
    public static void showRadioListDialog(Activity ctx, String[] array, int selectedItem, final OnItemClickListener listener) {
        if (ctx.isFinishing()) return;
        View detailView = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_radio, null);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(detailView).setCancelable(true).create();

        final RadioGroup radioGroup = detailView.findViewById(R.id.dialog_basic_radio_radiogroup);
        TextView cancelBtn = detailView.findViewById(R.id.dialog_basic_radio_btn_cancel);
        TextView okBtn = detailView.findViewById(R.id.dialog_basic_radio_btn_ok);

        int indent = SizeUtils.getInstance().convertDpToPixels(10, ctx);
        for (int i = 0; i < array.length; i++) {
            RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            CustomRadioButton radioButton = new CustomRadioButton(ctx);
            radioButton.setPadding(indent, indent, indent, indent);
            radioButton.setText(array[i]);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            radioButton.setButtonDrawable(new StateListDrawable());
            radioButton.setBackgroundResource(android.R.color.transparent);
            radioButton.setLayoutParams(rprms);
            radioButton.setId(i);

            if (i == selectedItem) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }
        dialog.show();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(radioGroup.getCheckedRadioButtonId());
                dialog.dismiss();
            }
        });
    }

    public interface OnChangeListener {
        void onProgressChange(int progress);
    }

    /**
     * Lets the user pick a value in seconds on a seek bar. On OK, the progress is saved under
     * "skipTimeValue" and reported; cancel discards the change.
     */
    public static void showSeekBarDialog(final Activity ctx, String title, int recentValue, final OnChangeListener listener) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_seekbar, null);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        dialog.show();

        TextView titleTxt = view.findViewById(R.id.dialog_basic_seekbar_txt_title);
        final TextView txtSkipTime = view.findViewById(R.id.dialog_basic_seekbar_txt_set_skip_time);
        final SeekBar sbSkipTime = view.findViewById(R.id.dialog_basic_seekbar_sb_skip_time);
        TextView cancelBtn = view.findViewById(R.id.dialog_basic_seekbar_btn_cancel);
        TextView okBtn = view.findViewById(R.id.dialog_basic_seekbar_btn_ok);

        titleTxt.setText(title);
        // The starting label is set by hand because setProgress runs before the change listener
        // exists, so no callback fires for it.
        txtSkipTime.setText(recentValue + ctx.getResources().getString(R.string.str_second));
        sbSkipTime.setProgress(recentValue);
        sbSkipTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtSkipTime.setText(progress + ctx.getResources().getString(R.string.str_second));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is saved before the listener runs, so a callback that reads the
                // preference already sees the new value.
                PreferenceValue.setIntType(ctx, "skipTimeValue", sbSkipTime.getProgress());
                listener.onProgressChange(sbSkipTime.getProgress());
                dialog.dismiss();
            }
        });
    }


    public interface EditOkListener {
        void onChanged(String value);
    }

    /**
     * Asks for one line of text under the given title. OK calls the listener on every press, even
     * with an empty field, but only non-empty text hides the keyboard and closes the dialog.
     * Callers therefore must handle an empty value. Cancel hides the keyboard and closes without a
     * callback.
     */
    public static void showEditTypeDialog(final Activity ctx, String title, final EditOkListener listener) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_edit, null);
        TextView titleTxt = view.findViewById(R.id.dialog_basic_edit_txt_title);
        final EditText editText = view.findViewById(R.id.dialog_basic_edit_edt_value);
        TextView cancelBtn = view.findViewById(R.id.dialog_basic_edit_btn_cancel);
        TextView okBtn = view.findViewById(R.id.dialog_basic_edit_btn_ok);

        titleTxt.setText(title);
        // The keyboard is requested for the field before the dialog is shown.
        KeyboardUtils.showKeyboard(ctx, editText);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        dialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(ctx, editText);
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChanged(editText.getText().toString());
                if (editText.getText().toString().isEmpty()) {
                    return;
                }
                KeyboardUtils.hideKeyboard(ctx, editText);
                dialog.dismiss();
            }
        });
    }

    public interface ChangedFileName {
        void onChanged(String fileName);
    }

    /**
     * Pre-fills the edit field with the current name and puts the cursor at the end. As in
     * showEditTypeDialog, OK reports every press but closes only for non-empty text. No title is
     * set and the keyboard is not managed here.
     */
    public static void showNameChangeDialog(final Activity ctx, String fileName, final ChangedFileName listener) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_edit, null);
        final EditText editText = view.findViewById(R.id.dialog_basic_edit_edt_value);
        TextView cancelBtn = view.findViewById(R.id.dialog_basic_edit_btn_cancel);
        TextView okBtn = view.findViewById(R.id.dialog_basic_edit_btn_ok);

        editText.setText(fileName);
        editText.setSelection(editText.getText().length());
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        dialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChanged(editText.getText().toString());
                if (editText.getText().toString().isEmpty()) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    public interface DeleteFile {
        void onDelete();
    }

    /**
     * Asks for confirmation to delete several files and lists their titles one per line. For
     * example, titles a, b and c give "a\nb\nc", and an empty list gives empty content. OK calls
     * onDelete and then closes; cancel only closes.
     */
    public static void showNameDeleteDialog(final Activity ctx, final ArrayList<DeleteItemInfo> list, final DeleteFile listener) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_text, null);
        TextView titleTxt = view.findViewById(R.id.dialog_basic_txt_title);
        TextView contentTxt = view.findViewById(R.id.dialog_basic_txt_content);
        TextView cancelBtn = view.findViewById(R.id.dialog_cancel_btn);
        TextView okBtn = view.findViewById(R.id.dialog_ok_btn);
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(list.get(i).title);
        }
        String titleText = ctx.getResources().getString(R.string.str_this_file_delete);
        String contentText = sb + "";
        titleTxt.setText(titleText);
        contentTxt.setText(contentText);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        dialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete();
                dialog.dismiss();
            }
        });
    }

    /**
     * Single-file form of the delete prompt: the given title is the content text, under the same
     * delete heading.
     */
    public static void showNameDeleteDialog(final Activity ctx, String title, final DeleteFile listener) {
        if (ctx.isFinishing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_basic_text, null);
        TextView titleTxt = view.findViewById(R.id.dialog_basic_txt_title);
        TextView contentTxt = view.findViewById(R.id.dialog_basic_txt_content);
        TextView cancelBtn = view.findViewById(R.id.dialog_cancel_btn);
        TextView okBtn = view.findViewById(R.id.dialog_ok_btn);

        String titleText = ctx.getResources().getString(R.string.str_this_file_delete);
        titleTxt.setText(titleText);
        contentTxt.setText(title);

        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(view).setCancelable(true).create();
        dialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete();
                dialog.dismiss();
            }
        });
    }

    public interface DialogDeleteFile {
        void onDelete();
    }

    /**
     * Shows a two-entry menu pinned to the top right at half the display width. "Delete" opens the
     * single-file delete prompt, and "Contents" opens showAlbumContents for itemLists at position.
     * Each entry closes this menu after opening the next dialog.
     */
    public static void dialogDeleteFile(final Activity ctx, final String title, final ArrayList<MediaItem> itemLists, final int position, final DialogDeleteFile dialogDeleteFile) {
        if (ctx.isFinishing()) return;
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_audio_menu, null);
        final TextView deleteTxt = v.findViewById(R.id.dialog_file_delete);
        final TextView contentTxt = v.findViewById(R.id.dialog_file_contents);

        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle2)
                .setView(v)
                .setCancelable(true)
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = SizeUtils.getInstance().getDisplayWidth() / 2;
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        window.setAttributes(lp);
        deleteTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt is a separate dialog, so dismissing this menu right after does not
                // close it. A confirmed delete is forwarded to the caller's DialogDeleteFile.
                DialogUtils.showNameDeleteDialog(ctx, title, new DeleteFile() {
                    @Override
                    public void onDelete() {
                        dialogDeleteFile.onDelete();
                    }
                });
                dialog.dismiss();
            }
        });
        contentTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showAlbumContents(ctx, itemLists, position);
                dialog.dismiss();
            }
        });
        // Recolours the text while it is pressed and restores it on release. It returns false so
        // the touch still reaches the view's normal handling and the click listener still fires.
        deleteTxt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteTxt.setTextColor(ctx.getResources().getColor(R.color.f3483f));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    deleteTxt.setTextColor(ctx.getResources().getColor(R.color.black_33));
                }
                return false;
            }
        });
        contentTxt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    contentTxt.setTextColor(ctx.getResources().getColor(R.color.f3483f));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    contentTxt.setTextColor(ctx.getResources().getColor(R.color.black_33));
                }
                return false;
            }
        });

    }

    /**
     * Fills duration, album and title from the tags read through item.fileDescriptor, and stores
     * the artist in item.type. It changes and returns the same MediaItem object and shows no UI.
     */
    public static MediaItem getAlbumData(MediaItem item) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(item.fileDescriptor);

        // A missing duration becomes "0", and a value that does not parse leaves durationMs at 0,
        // so item.duration is never left unset.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null ? "0" : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long durationMs = 0;
        try {
            durationMs = Long.parseLong(duration);
        } catch (NumberFormatException e) {
        }
        // A missing artist, album or title tag becomes an empty string, so none of these fields is
        // set to null here.
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) == null ? "" : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) == null ? "" : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) == null ? "" : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        CommonUtils.releaseRetriever(retriever);

        item.duration = durationMs;
        item.album = album;
        item.title = title;
        // The artist is kept in the type field; showAlbumContents reads item.type back as the
        // artist line.
        item.type = artist;

        return item;
    }

    /**
     * Shows a sheet of tag values for itemLists at position. Artist, album, title, duration, size
     * and path come from the MediaItem, with artist and duration as set by getAlbumData. Genre,
     * year, track number and bitrate are read live from the file. Each line reads as a localized
     * label, " : ", and the value.
     */
    public static void showAlbumContents(final Activity ctx, final ArrayList<MediaItem> itemLists, final int position) {
        if (ctx.isFinishing()) return;
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_audio_content, null);
        TextView okBtn = v.findViewById(R.id.dialog_content_ok);
        TextView artist = v.findViewById(R.id.content_Artist);
        TextView album = v.findViewById(R.id.content_album);
        TextView title = v.findViewById(R.id.content_title);
        TextView playTime = v.findViewById(R.id.content_playTime);
        TextView genre = v.findViewById(R.id.content_genre);
        TextView date = v.findViewById(R.id.content_date);
        TextView number = v.findViewById(R.id.content_number);
        TextView beat = v.findViewById(R.id.content_beat);
        TextView size = v.findViewById(R.id.content_size);
        TextView path = v.findViewById(R.id.content_path);

        // The retriever is created before the try, so it is non-null however the stream step ends,
        // and the dialog is always built.
        MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
        try (FileInputStream fs = new FileInputStream(itemLists.get(position).path)) {
            mediaMetadata.setDataSource(fs.getFD());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As in showFileInfoDialog, a file descriptor on the item replaces the path-based
        // retriever.
        if (itemLists.get(position).fileDescriptor != null) {
            CommonUtils.releaseRetriever(mediaMetadata);
            mediaMetadata = new MediaMetadataRetriever();
            mediaMetadata.setDataSource(itemLists.get(position).fileDescriptor);
        }
        String genreText = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (genreText == null) {
            genreText = "";
        }
        String trackNumber = "", year = "", bitRate = "";
        // Each optional tag is read once to test for null and again to keep it, so a missing tag
        // leaves its empty-string default.
        if (mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
            trackNumber = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        }
        if (mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) != null) {
            year = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        if (mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE) != null) {
            bitRate = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        }
        CommonUtils.releaseRetriever(mediaMetadata);
        // The duration comes from the item, not from the file, so it is whatever getAlbumData or
        // other code stored there.
        String playTimeString = CommonUtils.longToFormatTimeString(itemLists.get(position).duration);
        artist.setText(ctx.getResources().getString(R.string.util_dialog_artist) + " : " + itemLists.get(position).type);
        album.setText(ctx.getResources().getString(R.string.util_dialog_album) + " : " + itemLists.get(position).album);
        title.setText(ctx.getResources().getString(R.string.util_dialog_title) + " : " + itemLists.get(position).title);
        playTime.setText(ctx.getResources().getString(R.string.util_dialog_play_time) + " : " + playTimeString);
        genre.setText(ctx.getResources().getString(R.string.util_dialog_genre) + " : " + genreText);
        date.setText(ctx.getResources().getString(R.string.util_dialog_date) + " : " + year);
        number.setText(ctx.getResources().getString(R.string.util_dialog_number) + " : " + trackNumber);
        // An empty bitrate becomes "0" before parsing. Text that does not parse as an int throws,
        // and the beat line keeps the layout's own text.
        try {
            if (TextUtils.isEmpty(bitRate)) {
                bitRate = "0";
            }
            String bitRateStr = CommonUtils.getMusicBitRateString(Integer.parseInt(bitRate));
            beat.setText(ctx.getResources().getString(R.string.util_dialog_beat) + " : " + bitRateStr);
        } catch (NumberFormatException e) {
        }
        // item.desc is used as the file size, as in showFileInfoDialog.
        size.setText(ctx.getResources().getString(R.string.util_dialog_size) + " : " + CommonUtils.getFileSizeString(itemLists.get(position).desc));
        path.setText(ctx.getResources().getString(R.string.util_dialog_path) + " : " + itemLists.get(position).path);
        // Built only after every line is filled; the single OK button just closes it.
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).setCancelable(true).create();
        dialog.show();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }
}

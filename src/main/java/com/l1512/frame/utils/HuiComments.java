/*
 * Static helpers for logging, toasts, snackbars, progress dialogs, alert and list dialogs, and a
 * custom consent dialog, plus a shared Gson instance. The alert overloads all end in two builder
 * methods. Each builder gives a blank title the default title and makes the shown dialog
 * non-cancelable, so the user must press a button. Each button runs its callback only when one was
 * supplied, and the dialog closes on any button press, as AlertDialog buttons do by default.
 */
package com.l1512.frame.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.l1512.frame.enter.R;
import com.l1512.frame.enter.lib.callback.DialogCallback;

public class HuiComments {
    public static final String TAG = "framelog";
    /**
     * Shared Gson instance; HttpCallback uses it to build the result member into the requested
     * type.
     */
    public static Gson gson = new Gson();

    public static void showLog(String tag, Object msg) {
        // Null is logged as the text null and an empty string as a pair of quotes, so blank values
        // stay visible in the log.
        if (msg == null) msg = "null";
        Log.d(tag, String.valueOf("".equals(msg) ? "\"\"" : msg));
    }

    public static void showLog(Object msg) {
        showLog(TAG, msg);
    }

    public static void showError(Throwable e) {
        showError(TAG, e);
    }

    public static void showError(String tag, Throwable e) {
        // A null throwable gets a placeholder line instead of a call to getMessage on null.
        if (e == null) {
            Log.e(tag, "Error Ex：" + "e is Null");
            return;
        }
        Log.e(tag, "Error Ex：" + e.getMessage(), e);
    }

    public static void showText(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showTextSnack(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
    }

    public static void showTextSnack(View view, String msg, View.OnClickListener listener) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT)
                .setAction("Action", listener).show();
    }

    /**
     * Built but not shown; because back and outside touches cannot cancel it, the caller must
     * dismiss it.
     */
    public static ProgressDialog progressDialogCreate(Activity context, String msg) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(null);
        return progressDialog;
    }

    public static ProgressDialog progressDialogShow(Activity context, String msg) {
        ProgressDialog progressDialog = progressDialogCreate(context, msg);
        progressDialog.show();
        return progressDialog;
    }

    public static void showAlertDialog(Activity context, String msg) {
        showAlertDialog(context, null, msg, "确定", null);
    }

    public static void showAlertDialog(Activity context, String title, String msg, final DialogCallback positiveCallback) {
        showAlertDialog(context, title, msg, "确定", positiveCallback);
    }

    public static void showAlertDialog(Activity context,
                                       String title, String msg, String positiveText,
                                       final DialogCallback positiveCallback) {

        // setCancelable(false) is applied after show(), on the dialog that show() returns.
        if (HuiToolUtils.isBlank(title)) title = "提示";
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveCallback != null) {
                    positiveCallback.callback();
                }
            }
        }).show().setCancelable(false);
    }

    public static void showAlertDialog(Activity context,
                                       String title, String msg, String positiveText, String negativeText,
                                       DialogCallback callback) {
        showAlertDialog(context, title, msg, positiveText, negativeText, callback, null);

    }

    /**
     * Two-button form. The six-argument overload passes no negative callback, so there the
     * negative button only closes the dialog.
     */
    public static void showAlertDialog(Activity context,
                                       String title, String msg,
                                       String positiveText, String negativeText,
                                       final DialogCallback positiveCallback,
                                       final DialogCallback nagativeCallback) {
        if (HuiToolUtils.isBlank(title)) title = "提示";
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveCallback != null) positiveCallback.callback();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (nagativeCallback != null) nagativeCallback.callback();
                    }
                }).show().setCancelable(false);
    }

    /**
     * A tap passes the row index and its label from the captured array; the shown dialog is
     * returned so the caller can dismiss it.
     */
    public static Dialog showSelectDialog(String title, Context context, final String[] contents, final SelectCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setItems(contents, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onSelect(which, contents[which]);
                        }
                    }
                });
        return builder.show();
    }


    //显示数据服务协议
    public static void showIntimateDialog(final Activity context, final DialogCallback positiveCallback, final DialogCallback nagativeCallback, final ClickableSpan private_protocol, final ClickableSpan user_protocol) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The dialog is shown first so the AlertDialog installs its own layout before the window
        // content is replaced; in the reverse order the custom layout would be overwritten.
        alertDialog.show();

        alertDialog.setCancelable(false);


        Window window = alertDialog.getWindow();

        // With no window, the custom text and buttons are never set up.
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);

            window.setGravity(Gravity.CENTER);

            TextView tv_content = window.findViewById(R.id.tv_content);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            spanBuilder.append("    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款。\n" +
                    "您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。\n" +
                    "如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!"
            );

            // The ranges are character offsets into the appended text, [66,72) and [73,79) with
            // the end excluded; editing the text shifts what they cover.
            spanBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    private_protocol.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary));
                    ds.setUnderlineText(false);
                }
            }, 66, 72, 0);


            spanBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    user_protocol.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary));
                    ds.setUnderlineText(false);
                }
            }, 73, 79, 0);
            // LinkMovementMethod is what lets the ClickableSpans receive taps inside the TextView.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(spanBuilder, TextView.BufferType.SPANNABLE);


            // Both buttons cancel the dialog and then call back without a null check, so both
            // callbacks must be non-null.
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                    nagativeCallback.callback();
                }
            });

            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                    positiveCallback.callback();
                }
            });

        }

    }

    /**
     * Receives the tapped row's index and its text.
     */
    public interface SelectCallback {
        void onSelect(int which, String content);
    }
}

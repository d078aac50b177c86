/*
 * Static helpers that build an Android AlertDialog with a title, a message and one, two or three
 * buttons, and show it at once. The one- and two-button showInfoDialog overloads supply Chinese
 * default labels and delegate to the showInfoDialogE variants, which take custom labels. The
 * three-button overload fixes its labels as download, delete and cancel. Each listener goes
 * straight to the builder, and no dialog reference is returned to the caller.
 */
package mitetra.rtiai.util.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class HaloToast {
    /**
     * The default button label 确定 means confirm.
     */
    public static void showInfoDialog(final Context ctx, String title, String Msg, DialogInterface.OnClickListener listener) {
        HaloToast.showInfoDialogE(ctx, title, Msg, listener,"确定");
    }

    /**
     * The positive button dismisses the dialog after it calls the listener, if one is given.
     */
    public static void showInfoDialogE(final Context ctx, String title, String Msg, DialogInterface.OnClickListener listener,String btnName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(Msg)

                .setPositiveButton(btnName, listener).show();
    }
    /**
     * The defaults are 确定 (confirm) and 取消 (cancel). The cancel handler ends up on the neutral
     * button, not the negative one.
     */
    public static void showInfoDialog(final Context ctx, String title, String Msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancellistener) {
        HaloToast.showInfoDialogE(ctx, title, Msg, listener,cancellistener,"确定","取消");
    }

    public static void showInfoDialogE(final Context ctx, String title, String Msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancellistener,String btnOkName,String btnCancelName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(Msg)
                .setPositiveButton(btnOkName, listener)
                .setNeutralButton(btnCancelName, cancellistener)
                .show();
    }

    /**
     * The labels are fixed: positive 下载 (download), neutral 删除 (delete) and negative 取消 (cancel).
     */
    public static void showInfoDialog(final Context ctx, String title, String Msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener dellistener, DialogInterface.OnClickListener cancellistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setMessage(Msg)
                .setPositiveButton("下载", listener)
                .setNeutralButton("删除", dellistener)
                .setNegativeButton("取消", cancellistener)
                .show();
    }
}

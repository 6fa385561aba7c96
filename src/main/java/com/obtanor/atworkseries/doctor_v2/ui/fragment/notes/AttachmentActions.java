/*
 * Attaches a popup of delete, share and print actions to one attachment's view and carries them
 * out. A caller builds an instance with create4 and then calls bindClick; a tap shows the menu,
 * and onMenuAction routes the chosen item to a delete confirmation, a send intent or a print path
 * picked by attachment type. Files are found by their stored name under AppUtils.getAppRootDir.
 * After a confirmed delete the DeleteCallback is called so the caller can reload its list.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.print.PrintHelper;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.AttachmentViewer;

import java.io.File;

public class AttachmentActions {
    private Activity activity;
    DeleteCallback callback;
    private View view;

    /**
     * The activity must be a BaseCompatActivity for delete to reach the database, and callback
     * must be non-null because delete calls it every time. A null view makes bindClick do nothing.
     */
    public static AttachmentActions create4(Activity activity, View view,
                                            DeleteCallback callback) {
        AttachmentActions attachmentActions = new AttachmentActions();
        attachmentActions.activity = activity;
        attachmentActions.view = view;
        attachmentActions.callback = callback;
        return attachmentActions;
    }

    private void showPopupMenu(View view, final AttachmentData data, final int position) {
        data.isShared();
        // Print is hidden only for type 3 attachments; delete and share stay in the menu for every
        // type.
        final boolean isEncounterAttachment = data.getType() == 3;
        data.getType();
        data.getType();

        PopupMenu popup = new PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuAction(item, data, position);
            }
        });
        popup.inflate(R.menu.menu_file_actions);

        MenuItem item = popup.getMenu().findItem(R.id.menu_print);
        if(item != null) {
            if (isEncounterAttachment) {
                item.setVisible(false);
            }
        }
        popup.show();
    }

    /**
     * Picks the print path by type. Type 1 prints images and opens other files in an external
     * viewer. Type 2 always goes to printFile. Type 5 prints only images and otherwise does
     * nothing. Type 7 goes to AttachmentViewer. Any other type does nothing.
     */
    private void printAttachment(AttachmentData data) {
        switch (data.getType()) {
            case 1:
                if(data.isImageFile(activity)) {
                    printFile(data);
                } else {
                    openFile(data);
                }
                break;
            case 2:
                printFile(data);
                break;
            case 5:
                if(data.isImageFile(activity)) {
                    printFile(data);
                }
                break;
            case 7:
                openInApp(data);
                break;
        }
    }

    private void openFile(AttachmentData data) {
        File file = new File(AppUtils.getAppRootDir(activity), data.getStoredName());
        AppUtils.openFileWithViewer(activity, file);
    }

    private void openInApp(AttachmentData data) {
        AttachmentViewer.printAttachment(activity, data);
    }

    /**
     * Prints the stored file as a bitmap scaled to fit the page. A blank stored name, or a file
     * that is not on disk, ends the call with no message.
     */
    private void printFile(AttachmentData data) {
        if (AppUtils.isBlank(data.getStoredName()))
            return;

        PrintHelper photoPrinter = new PrintHelper(activity);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        File file = new File(AppUtils.getAppRootDir(activity), data.getStoredName());
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            photoPrinter.printBitmap(file.getName(), bitmap);
        }
    }

    /**
     * Returns true for the three known ids; any other id returns false, so the popup treats it as
     * unhandled.
     */
    private boolean onMenuAction(MenuItem item, AttachmentData data, int position) {
        if (item.getItemId() == R.id.menu_delete) {
            confirmDelete(data);
            return true;
        } else if (item.getItemId() == R.id.menu_share) {
            share(activity, data);
            return true;
        } else if (item.getItemId() == R.id.menu_print) {
            printAttachment(data);
            return true;
        }
        return false;
    }

    /**
     * Nothing is deleted until OK is pressed; Cancel has no listener and only closes the dialog.
     */
    private void confirmDelete(AttachmentData data) {
        AppUtils.createAlertDialogBuilder(activity)
            .setMessage(R.string.msg_confirm_delete)
            .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    delete(data);
                }
            })
            .setNegativeButton(R.string.title_cancel, null)
            .create().show();
    }

    public static void share(Context context, AttachmentData data) {
        sendIntent(context, data, Intent.ACTION_SEND);
    }

    /**
     * Type 7 sends no file: the getMimeType value goes through AppUtils.fromHtmlText and is sent
     * as text/html EXTRA_TEXT. Every other type needs a non-blank stored name whose file exists,
     * and that file is sent as EXTRA_STREAM. Otherwise a toast says there is nothing to share.
     */
    public static void sendIntent(Context context, AttachmentData data, String action) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(action);
        /*
         * This ensures other apps can open the Uri.
         */
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only ACTION_OPEN_DOCUMENT gets CATEGORY_OPENABLE; the ACTION_SEND used by share does
        // not.
        if(Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        File scannedAttachment = null;
        if (!AppUtils.isBlank(data.getStoredName()))
            scannedAttachment = new File(AppUtils.getAppRootDir(context), data.getStoredName());

        if (data.getType() == 7) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtmlText(data.getMimeType()));
            sendIntent.setType("text/html");
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.title_send_to)));
        } else {
            if (scannedAttachment != null && scannedAttachment.exists()) {
                Uri uri = AppUtils.getFileUri(context, scannedAttachment);
                String mimeType = AppUtils.getMimeType(context, uri);

                if(AppUtils.isBlank(mimeType)) mimeType = "*/*";
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType(mimeType);
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.title_send_to)));
            } else {
                AppUtils.showShortToast(context, context.getString(R.string.msg_nothing_share));
            }
        }
    }

    /**
     * Each call replaces the view's click listener, so a reused view opens the menu for the data
     * from the latest call.
     */
    public void bindClick(final AttachmentData data, final int position) {
        if (view == null) return;
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view, data, position);
            }
        });
    }

    protected void delete(AttachmentData data) {
        // Rows are matched by getTimestamp2. The file on disk is removed only when at least one
        // row was deleted.
        int rowsDeleted = ((BaseCompatActivity) activity).getDatabase().deleteAttachment(data.getTimestamp2());
        if (rowsDeleted > 0) {
            if (data != null && data.getStoredName() != null) {
                String filePath = data.getStoredName();
                filePath = filePath.replace("file://", ""); //remove file:// only if exists
                File attachmentFile = new File(AppUtils.getAppRootDir(activity), filePath);
                if (attachmentFile.exists()) {
                    attachmentFile.delete();
                }
            }
        }
        AppUtils.showShortToast(activity, activity.getString(R.string.msg_success_deleted));
        callback.onDeleted();
    }

    /**
     * To listen for an attachment delete completed event.
     */
    public interface DeleteCallback {
        void onDeleted();
    }
}

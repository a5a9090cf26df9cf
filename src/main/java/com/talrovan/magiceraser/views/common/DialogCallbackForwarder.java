/*
 * Passes a ConfirmDialog's result back to the editor that opened it. Confirming calls onDenied on
 * the editor's current result callback when one is set, and dismissing does nothing.
 */
package com.talrovan.magiceraser.views.common;

import dialogs.ConfirmDialog;

class DialogCallbackForwarder implements ConfirmDialog.Listener {

    final BaseEditorView editor;

    DialogCallbackForwarder(BaseEditorView editor) {
        this.editor = editor;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onConfirm() {
        if (editor.resultCallback != null) {
            editor.resultCallback.onDenied();
        }
    }
}

/*
 * Builds and shows a custom-layout alert dialog with an optional title, an optional message, a
 * positive button and an optional negative button. It returns the shown Dialog, or null if any
 * step throws. The two full overloads differ only in whether the negative button passes its click
 * to a listener. The shorter overloads fill in defaults and delegate to the seven-argument
 * version, passing an empty negative text so the cancel button is hidden. Every button click
 * notifies its listener, if there is one, and then dismisses the dialog.
 */
package com.fenlevio.quotes365.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.listener.OnDialogButtonClickListener

object DialogHelper {


        fun showDialog(context: Context,title:String, message: String,isCancelable:Boolean,positiveButtonText:String,negativeButtonText:String,onDialogButtonClickListener: OnDialogButtonClickListener?):Dialog?{
            try {
                // The transparent window background takes away the default dialog frame, so only
                // the custom layout's own drawing shows around it.
                val dialog= Dialog(context, R.style.AlertDialogTheme)
                dialog.setContentView(R.layout.custom_alert_dialog);
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // When false, the back key cannot close the dialog, so the user has to press one
                // of its buttons.
                dialog.setCancelable(isCancelable)


                var tvTitle:TextView=dialog.findViewById(R.id.tvTitle)
                // A null or empty title hides the view with GONE instead of leaving a blank row,
                // so the layout collapses. For example, showDialog(ctx, "", "Saved") shows only
                // the message and the button.
                if(!TextUtils.isEmpty(title))
                    tvTitle.text=title
                else
                    tvTitle.visibility= View.GONE


                var tvMessage:TextView=dialog.findViewById(R.id.tvMessage)
                if(!TextUtils.isEmpty(message))
                    tvMessage.text=message
                else
                    tvMessage.visibility= View.GONE



                var tvDone:TextView=dialog.findViewById(R.id.tvDone)
                // With empty text the button keeps the label from the layout. Unlike the title,
                // message and cancel views, this button is never hidden.
                if(!TextUtils.isEmpty(positiveButtonText))
                    tvDone.text=positiveButtonText


                // The listener runs before dismiss, while the dialog is still showing. With a null
                // listener, the click only closes the dialog.
                tvDone.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        if(onDialogButtonClickListener!=null)
                            onDialogButtonClickListener.onDialogButtonClicked(view!!)
                        dialog.dismiss()
                    }
                })
                var tvCancel:TextView=dialog.findViewById(R.id.tvCancel)
                // The cancel button appears only when it has text. In this overload it only
                // dismisses and notifies no one.
                if(!TextUtils.isEmpty(negativeButtonText)) {
                    tvCancel.text = negativeButtonText
                    tvCancel.setOnClickListener(object :View.OnClickListener{
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                        }
                    })
                }else
                    tvCancel.visibility= View.GONE


                // The dialog is shown before it is returned, so callers get a visible dialog they
                // can dismiss later.
                dialog.show()
                return dialog





                } catch (e: Exception) {
            // Any exception during setup, view lookup or show is printed and turned into a null
            // return, so callers must handle null.
            e.printStackTrace()
            return null
        }
    }
        /**
         * Builds the dialog the same way as the first overload, but takes a second listener so the
         * negative button also reports its click.
         */
        fun showDialog(context: Context,title:String, message: String,isCancelable:Boolean,positiveButtonText:String,negativeButtonText:String,onDialogPositiveButtonClickListener: OnDialogButtonClickListener?,onDialogNegativeButtonClickListener: OnDialogButtonClickListener?):Dialog?{
            try {
                val dialog= Dialog(context, R.style.AlertDialogTheme)
                dialog.setContentView(R.layout.custom_alert_dialog);
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(isCancelable)

                var tvTitle:TextView=dialog.findViewById(R.id.tvTitle)
                if(!TextUtils.isEmpty(title))
                    tvTitle.text=title
                else
                    tvTitle.visibility= View.GONE


                var tvMessage:TextView=dialog.findViewById(R.id.tvMessage)
                if(!TextUtils.isEmpty(message))
                    tvMessage.text=message
                else
                    tvMessage.visibility= View.GONE



                var tvDone:TextView=dialog.findViewById(R.id.tvDone)
                if(!TextUtils.isEmpty(positiveButtonText))
                    tvDone.text=positiveButtonText


                tvDone.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        if(onDialogPositiveButtonClickListener!=null)
                            onDialogPositiveButtonClickListener.onDialogButtonClicked(view!!)
                        dialog.dismiss()
                    }
                })
                var tvCancel:TextView=dialog.findViewById(R.id.tvCancel)
                if(!TextUtils.isEmpty(negativeButtonText)) {
                    tvCancel.text = negativeButtonText
                    tvCancel.setOnClickListener(object :View.OnClickListener{
                        override fun onClick(view: View?) {

                            // The negative listener is notified before dismiss, in the same way as
                            // the positive button.
                            if(onDialogNegativeButtonClickListener!=null)
                                onDialogNegativeButtonClickListener.onDialogButtonClicked(view!!)
                            dialog.dismiss()
                        }
                    })
                }else
                    tvCancel.visibility= View.GONE


                dialog.show()
                return dialog

            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

    /**
     * Single-button variant: the empty negative text hides the cancel button.
     */
    fun showDialog(context: Context,title:String, message: String,isCancelable:Boolean,positiveButtonText:String,onDialogButtonClickListener: OnDialogButtonClickListener?):Dialog?{
        return showDialog(context,title,message,isCancelable,positiveButtonText,"",onDialogButtonClickListener)
    }

    /**
     * Always cancelable and has no listener, so its one button only closes the dialog.
     */
    fun showDialog(context: Context,title:String, message: String,buttonText:String):Dialog?{
        return showDialog(context,title,message,true,buttonText,"",null)
    }

    fun showDialog(context: Context,title:String, message: String):Dialog?{
        // The button label comes from the app's ok string resource.
        val okMsg=context.getString(R.string.ok)
        return showDialog(context,title,message,true,okMsg,"",null)
    }
}

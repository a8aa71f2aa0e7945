package com.dalnonix.bkoolmobile.general;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalnonix.bkoolmobile.R;

/**
 * Clase con métodos ayudantes
 * Muestra mensajes en forma de Dialog Builder
 */

public class AlertMsg {

	// Muestra un mensaje de informacion con el boton positivo
	// Especificando el contexto que lo crea y el texto del mensaje
	public static void showAlertInfo(String message, Context context)
	{
			// Passes an empty title rather than null, so a title is still set. Only a positive
			// button is shown, and it has no action.
			showAlert("", message, android.R.drawable.ic_dialog_alert, context.getString(R.string.OK), null, null, null, context);

	}
	// Muestra un dialogo cancelable
	public static AlertDialog showAlert(String title/*titulo*/, String message/*mensaje*/, int iconId /*icono*/, String  positiveButtonLabel /*etiqueta en el boton positivo*/,
			String negativeButtonLabel /*etiqueta del boton negativo*/, DialogInterface.OnClickListener positiveOnClicklistener, DialogInterface.OnClickListener negativeOnClickListener,
				/*acciones al pulsar en positivo o negativo*/ Context context /*contexto*/)
	{
		// Dialogs built through this overload are always cancelable.
		return showAlert(title, message, iconId, positiveButtonLabel, negativeButtonLabel, positiveOnClicklistener, negativeOnClickListener , true, context);
	}
	
	public static AlertDialog showAlert(String title, String message, int iconId, String  positiveButtonLabel,
			String negativeButtonLabel, DialogInterface.OnClickListener positiveOnClicklistener, DialogInterface.OnClickListener negativeOnClickListener, boolean cancelable, Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
		// establecemos titulo del dialogo si no es null
		if(title != null)
			builder.setTitle(title);
		// establecemos icono del dialogo si es distinto de 0
		if(iconId != 0)
			builder.setIcon(iconId);
		// establecemos etiqueta positiva del boton
		if(positiveButtonLabel != null){
			// A null listener is replaced by an empty one, and clicking still dismisses the
			// dialog. A null label leaves that button out entirely.
			if(positiveOnClicklistener == null){
				builder.setPositiveButton(positiveButtonLabel, (dialog, which) -> {
                });
			}
			else{
				builder.setPositiveButton(positiveButtonLabel, positiveOnClicklistener);
			}
		}
		
		// etiqueta del boton negativo
		if(negativeButtonLabel != null){
			if(negativeOnClickListener == null){
				builder.setNegativeButton(negativeButtonLabel, (dialog, which) -> {
                });
			}
			else{
				builder.setNegativeButton(negativeButtonLabel, negativeOnClickListener);
			}
		}
		// seteamos la cancelacion del dialogo
		builder.setCancelable(cancelable);
		// show() creates and displays the dialog, so the context must be able to host a window,
		// such as an Activity.
		return builder.show();
	}
}

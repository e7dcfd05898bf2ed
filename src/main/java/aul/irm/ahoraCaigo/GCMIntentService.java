/*
 * Turns incoming push messages into status-bar notifications. onHandleIntent reads the message
 * text, game id, user id, opponent name, ding flag and game data from a data message with extras
 * and passes them to mostrarNotificacion. That method checks the "triviados" preferences, resolves
 * and formats the text, builds an intent to PantallaSplash carrying the ids, and sets sound,
 * vibration and lights from the same preferences. When game data is present it is also sent
 * through AndroidNDKHelper as "RefrescarSelector".
 */
package aul.irm.ahoraCaigo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.IllegalFormatException;

public class GCMIntentService extends IntentService {
    
	/**
	 * Extra keys put on the intent that opens PantallaSplash.
	 */
	public static final String PARAM_ID_PARTIDA = "ID_PARTIDA";    
	public static final String PARAM_ID_JUGADOR = "ID_JUGADOR";
	
	/**
	 * Keys read from the incoming push message; PARAM_DATOS_PARTIDA is used on both sides.
	 */
	public static final String PARAM_CLOUD_PARTIDA = "idPartida";
	public static final String PARAM_CLOUD_USUARIO = "idUsuario"; 
	public static final String PARAM_CLOUD_CONTRINCANTE = "nombreContrincante";
	public static final String PARAM_DING_CONTRINCANTE = "ding";

	public static final String PARAM_DATOS_PARTIDA = "datosPartida";
	
	public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        String messageType = gcm.getMessageType(intent);
        
 		Bundle extras = intent.getExtras();
        
		if(!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

			final String msg = intent.getExtras().getString("mensaje");
			final String idPartida = intent.getExtras().getString(PARAM_CLOUD_PARTIDA);
			final String idUsuario = intent.getExtras().getString(PARAM_CLOUD_USUARIO);
			
			final String contrincante = intent.getExtras().getString(PARAM_CLOUD_CONTRINCANTE);
			final String ding = intent.getExtras().getString(PARAM_DING_CONTRINCANTE);
			
			final String datosPartida = intent.getExtras().getString(PARAM_DATOS_PARTIDA);
			
			mostrarNotificacion(this, msg, idPartida, idUsuario, contrincante, ding, datosPartida);

		} 
         
        // Runs whether or not a notification was posted, so every delivered intent is completed.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    @SuppressWarnings("deprecation")
	public void mostrarNotificacion(Context contexto, String msg, String idPartida, String idUsuario, String contrincante, String ding, String datosPartida) {
 		
 		
 		SharedPreferences preferencias = contexto.getSharedPreferences ("triviados", Context.MODE_PRIVATE); 
		
		// Nothing is shown when "notis" is "0". A message with ding "1" also needs "campana" not
		// "0": with notis "1", campana "0" and ding "1" it is dropped, but with ding null it is
		// shown.
		if(!preferencias.getString("notis", "1").equals("0") && (!preferencias.getString("campana", "1").equals("0") || !"1".equals(ding))) {
 		
			
		    NotificationManager notManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);		 		
		    
		    int icono = R.mipmap.icon;     
		    long hora = System.currentTimeMillis();           
		    CharSequence titulo = contexto.getString(R.string.app_name);
			
		    Intent notIntent = new Intent(contexto, PantallaSplash.class);
		    
			// A blank or "0" game id is left out, so the splash screen gets no game id.
			if(idPartida!=null && !idPartida.trim().equals("") && !idPartida.trim().equals("0")) {
				notIntent.putExtra(PARAM_ID_PARTIDA, idPartida);
			}
			
			if(datosPartida!=null && !datosPartida.trim().equals("") && !datosPartida.trim().equals("0")) {
				notIntent.putExtra(PARAM_DATOS_PARTIDA, datosPartida);
			}
			
			// The user id is always added, even when null.
			notIntent.putExtra(PARAM_ID_JUGADOR, idUsuario);
			
			
			
			// The message may be the name of a string resource; otherwise it is used as literal text
			String textoNotificacion;
			try{
				int resId = contexto.getResources().getIdentifier(msg, "string", contexto.getPackageName()); 
				if(resId!=0) textoNotificacion = contexto.getString(resId);
				else  textoNotificacion = msg;
			}catch(Exception ex){
				textoNotificacion = msg;
			}
			
			// The resolved text is taken as a format string. The opponent's name fills its first
			// placeholder; text that is no valid one (a stray %) stays as it is.
			if(contrincante!=null && !contrincante.trim().equals("")){
				try{
					textoNotificacion = String.format(textoNotificacion, contrincante);
				}catch(IllegalFormatException ex){ }
			}
			
			// Turn escaped \\u sequences into HTML character references
			CharSequence descripcion = Html.fromHtml(textoNotificacion.replace("\\u", "&#x") );
			
			
    		PendingIntent contIntent;
		    // The check differs from the extra above: an id of "0" still takes the counter path.
		    if(idPartida!=null && !idPartida.trim().equals("")){
		    	
				// Distinct request code per game notification so pending intents don't overwrite each other
				int idN = preferencias.getInt("idN", 1);				
				idN = idN+1;					
				SharedPreferences.Editor editor = preferencias.edit();
				editor.putInt("idN", idN);
				editor.commit();
				contIntent = PendingIntent.getActivity(contexto, idN, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    }else{
		    	contIntent = PendingIntent.getActivity(contexto, 1, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    } 	
		    
			
		    NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto);
		    
		    builder.setContentTitle(titulo);
		    builder.setContentText(descripcion);		    
		    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(descripcion));
		    builder.setSmallIcon(icono);

			Bitmap largeIcon = BitmapFactory.decodeResource(contexto.getResources(),
			        R.mipmap.icon);
			builder.setLargeIcon(largeIcon);

		    builder.setContentIntent(contIntent);		    
		    
		    
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    	builder.setPriority(NotificationCompat.PRIORITY_MAX);
		    }
			
            // Bitmask of system defaults built up from the toggles below and applied once.
            int defaults = 0;
			
			if(preferencias.getString("sonido", "1").equals("1")) {
				
				// If "tono" is missing, the default sound is used. If it is the literal "null", no
				// sound is set. Any other value is parsed as the sound URI and DEFAULT_SOUND stays
				// off.
				String tonoP = preferencias.getString("tono", null);
				
				if(tonoP!=null){
					if(!tonoP.equals("null")){
						Uri soundUri = Uri.parse(tonoP);
						builder.setSound(soundUri);						
					}
				}else{
					defaults |= Notification.DEFAULT_SOUND;
				}
			}
			
			if(preferencias.getString("vibracion", "1").equals("1")) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			
			if(preferencias.getString("luminoso", "1").equals("1")) {
				defaults |=Notification.DEFAULT_LIGHTS;
			}
			
			builder.setDefaults(defaults);	
  		    builder.setWhen(hora);	
			builder.setAutoCancel(true);
			
			Notification notificacion = builder.build();
		    
			try{

				// The game id is the tag with fixed id 1, so a new message for the same game
				// replaces its earlier notification. Messages with a null id share one slot.
				notManager.notify(idPartida,1, notificacion);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The native side gets {"datosPartida": value}. A missing native library or a JSON
			// error is ignored, since the notification has already been posted.
			if(datosPartida!=null && !datosPartida.trim().equals("") && !datosPartida.trim().equals("0")) {
				try{
					
					JSONObject objetoJson = new JSONObject();
					objetoJson.put(PARAM_DATOS_PARTIDA, datosPartida);
					AndroidNDKHelper.SendMessageWithParameters("RefrescarSelector", objetoJson);
					
				}catch(UnsatisfiedLinkError | JSONException es){ 	}
			} 	    
		}		
	}
    
}

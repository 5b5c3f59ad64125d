/*
 * Lets the user register a phone number for push notifications in three steps, with the current
 * step kept in the local settings database: submit a number, enter the code sent for it, and later
 * delete the registration. The stored state, token and number are loaded once in onCreate and
 * written back together after each successful step. fillData redraws the one text field and three
 * buttons from the current state. Each server call posts a JSON body from a single-thread
 * executor, then passes the HTTP status to the main thread through a Handler, where a 204 advances
 * the state and other statuses choose an error dialog.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.norroto.library.networking.HttpDigestAuth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAccount extends Activity
{
	/**
	 * Result codes returned to the caller; 1 equals the framework's first user-defined code and
	 * neither equals RESULT_OK (-1) or RESULT_CANCELED (0), so callers must compare against these
	 * constants.
	 */
	public static final int RESULT_SAVE = 1;
	public static final int RESULT_CANCEL = 2;
	static final int PROGRESS_CONNECTION_DIALOG = 0;
	static final int IDENTIFICATION_DIALOG = 1;
	static final int SERVICE_NOT_REACHABLE_DIALOG = 2;
	public static final int CONNECT_LIST = 1;

	private Application m_p_Application;

	/**
	 * Fully opaque white (alpha, red, green and blue all 255) and an opaque grey, for enabled and
	 * disabled text.
	 */
	private static final int TEXT_ENABLED_COLOR = Color.argb(255, 255, 255, 255);
	private static final int TEXT_DISABLED_COLOR = Color.argb(255, 140, 138, 140);

	private TextView m_LabelPhoneNumber;
	private EditText m_FieldPhoneNumber;
	private Button m_ButtonValidate;
	private Button m_ButtonCancel;
	private Button m_ButtonDelete;

	/**
	 * Settings store taken from the Application in onCreate; it must be set before
	 * loadPushNotificationSettings runs.
	 */
	private DatabaseAdapter m_DbHelper;

	/**
	 * Cached copy of the stored registration step. fillData and all three click handlers switch on
	 * it, and it changes only on the main thread, after a 204 or a Cancel.
	 */
	private int m_PushNotificationRegistrationState;
	/**
	 * Token read from settings and appended to every request URL; nothing in this class changes
	 * it, so saving writes it back as loaded.
	 */
	private String m_PushNotificationFCMToken;
	/**
	 * Number confirmed in the first step; the validation request sends this stored value because
	 * the field then holds the code instead.
	 */
	private String m_PushNotificationPhoneNumber;

	@Override
	protected void onCreate(Bundle p_Bundle)
	{
		super.onCreate(p_Bundle);

		// Fullscreen mode: requesting the fullscreen feature must be done before calling setContentView()
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Order matters here: the database helper must exist before settings are loaded, and the
		// state must be loaded before fillData lays out the views that findViews looks up.
		m_p_Application = (Application) this.getApplication();
		m_DbHelper = m_p_Application.getM_DbModel();
		loadPushNotificationSettings();

		// Fill data
		setContentView(R.layout.notification_account);
		setTitle(R.string.settings_advanced_account_title);
		findViews();
		fillData();
		setListeners();
	}

	//==========================================================================================
	// Counter for focus
	//==========================================================================================
	
	@Override
	protected void onResume()
	{
		// Paired with the decrement in onPause, so the application's focus counter is one higher
		// while this screen is resumed.
		m_p_Application.incCounterFocus();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Undoes the increment from onResume, which keeps the counter balanced across every resume
		// and pause.
		m_p_Application.decCounterFocus();
		super.onPause();
	}
	
	//==========================================================================================
	// Private methods
	//==========================================================================================
	
	private void findViews()
	{
		m_LabelPhoneNumber = this.findViewById(R.id.notificationAccountLabelPhoneNumber);
		m_FieldPhoneNumber = this.findViewById(R.id.notificationAccountFieldPhoneNumber);
		m_ButtonValidate = this.findViewById(R.id.notificationAccountButtonValidate);
		m_ButtonCancel = this.findViewById(R.id.notificationAccountButtonCancel);
		m_ButtonDelete = this.findViewById(R.id.notificationAccountButtonDelete);
	}

	/**
	 * Hides all three buttons first so each state reveals only its own; a state value matching no
	 * case leaves every button hidden and the field as the layout defines it. For example, after a
	 * 204 on the first step the state is the validation-code step, so the label and hint ask for
	 * the code and both Validate and Cancel appear.
	 */
	private void fillData()
	{
		// Initial values
		m_ButtonValidate.setVisibility(View.GONE);
		m_ButtonCancel.setVisibility(View.GONE);
		m_ButtonDelete.setVisibility(View.GONE);

		// Widget disposition depending on the registration state
		switch(m_PushNotificationRegistrationState)
		{
			// No registration yet: an empty, editable field for the number, with only Validate
			// shown.
			case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
				m_LabelPhoneNumber.setText(R.string.notification_account_title_not_registered);
				m_FieldPhoneNumber.setHint(R.string.notification_account_phone_number);
				m_FieldPhoneNumber.setText("");
				m_FieldPhoneNumber.setEnabled(true);
				m_FieldPhoneNumber.requestFocus();
				m_ButtonValidate.setVisibility(View.VISIBLE);
				break;
			// Code step: the field is cleared and reused for the validation code, Validate is
			// enabled, and Cancel offers a way back to the first step.
			case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
				m_LabelPhoneNumber.setText(R.string.notification_account_title_validation_code);
				m_FieldPhoneNumber.setHint(R.string.notification_account_validation_code);
				m_FieldPhoneNumber.setText("");
				m_FieldPhoneNumber.setEnabled(true);
				m_FieldPhoneNumber.requestFocus();
				m_ButtonValidate.setVisibility(View.VISIBLE);
				m_ButtonValidate.setEnabled(true);
				m_ButtonCancel.setVisibility(View.VISIBLE);
				break;
			// Registered: the stored number is shown read-only and only Delete is offered; the
			// Delete request later reads the number back from this field.
			case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED:
				m_LabelPhoneNumber.setText(R.string.notification_account_title_registered);
				m_FieldPhoneNumber.setText(m_PushNotificationPhoneNumber);
				m_FieldPhoneNumber.setEnabled(false);
				m_ButtonDelete.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Reads the three push-notification values from the settings table. It is called once, before
	 * fillData, so the screen opens on the stored step.
	 */
	private void loadPushNotificationSettings()
	{
		m_PushNotificationRegistrationState = m_DbHelper.readIntSetting("push_notification_registration_state");
		m_PushNotificationFCMToken = m_DbHelper.readStringSetting("push_notification_fcm_token");
		m_PushNotificationPhoneNumber = m_DbHelper.readStringSetting("push_notification_phone_number");
	}

	/**
	 * Writes all three cached values back together, so each caller must set the state and number
	 * first; the token is rewritten unchanged.
	 */
	private void savePushNotificationSettings()
	{
		m_DbHelper.updateIntSetting("push_notification_registration_state", m_PushNotificationRegistrationState);
		m_DbHelper.updateStringSetting("push_notification_fcm_token", m_PushNotificationFCMToken);
		m_DbHelper.updateStringSetting("push_notification_phone_number", m_PushNotificationPhoneNumber);
	}

	/**
	 * Each button's handler switches on the cached state, so one button does different work in
	 * each step; a state where a button has no work simply breaks.
	 */
	private void setListeners()
	{
		m_ButtonValidate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder l_Builder;
				String l_Message;

				// Validate sends registration_code 1 with the typed number in the first step and
				// registration_code 2 with the typed code in the second; in the registered step it
				// does nothing.
				switch (m_PushNotificationRegistrationState)
				{
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
						// Inform the user if no phone number is entered
						if (TextUtils.isEmpty(m_FieldPhoneNumber.getText().toString()))
						{
							// An empty field is refused locally with a dialog and no request is
							// made; OK returns focus to the field.
							l_Builder = new AlertDialog.Builder(NotificationAccount.this);
							l_Builder.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
					   				.setMessage(R.string.notification_account_title_not_registered)
					   				.setPositiveButton(
					   						R.string.notification_button_ok, 
					   						new DialogInterface.OnClickListener()
					   						{ 
					   							public void onClick(DialogInterface dialog, int id)
					   							{
					   								m_FieldPhoneNumber.requestFocus();
					   							}
					   						})
					   				.show();
							return;
						}

						// Display an alert dialog to confirm the phone number the SMS will be sent to
						l_Builder = new AlertDialog.Builder(NotificationAccount.this);
						// The message puts the typed number on its own line above the confirmation
						// text: a newline, the number, two newlines, then the body string.
						l_Message = "\n"
							+ m_FieldPhoneNumber.getText().toString()
							+ "\n\n"
							+ NotificationAccount.this.getResources().getString(R.string.notification_account_alert_dialog_body_confirm_phone_number)
							;
				        l_Builder.setTitle(R.string.notification_account_alert_dialog_title_confirm_phone_number)
						 		 .setMessage(l_Message)
						 		 .setNegativeButton(
						 				R.string.notification_button_edit, 
				    					new DialogInterface.OnClickListener()
				    					{
				    						public void onClick(DialogInterface dialog, int id)
				    						{
				    							// Request focus back on field phone number field
				    							m_FieldPhoneNumber.requestFocus();
				    						}
				    					})
						 		 .setPositiveButton(
						 				R.string.notification_button_ok, 
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												// Disable "Validate" button and phone number field while connecting
												m_ButtonValidate.setEnabled(false);
												m_FieldPhoneNumber.setEnabled(false);

												// Initialize an executor to run network operation in background
										        ExecutorService executor = Executors.newSingleThreadExecutor();
										        // The Handler is bound to the main looper, so the
										        // runnable posted after the request runs on the UI
										        // thread, where views and dialogs may be touched.
										        Handler handler = new Handler(Looper.getMainLooper());
										        // A one-element final array lets the background
										        // runnable store the status for the UI runnable. It
										        // starts at 0 and stays 0 if any exception other
										        // than a plain IOException is thrown.
										        final int[] httpResponseCode = new int[1];

										        // Run network operation in background (avoids "NetworkOnMainThreadException")
										        executor.execute(new Runnable()
										        {
										            @Override
										            public void run()
										            {
										            	HttpURLConnection urlConnection = null;
										            	try
										            	{
										            		// The stored FCM token is the last path segment of
										            		// the register endpoint. All three requests use this
										            		// same URL and tell the server which step they are
										            		// via registration_code.
										            		URL url = new URL("https://notify.service.example/notification/push/register/" + m_PushNotificationFCMToken);
										            		urlConnection = HttpDigestAuth.openConnection(url, "POST");
										            		urlConnection.setRequestProperty("Content-Type", "application/json");
										            		urlConnection.setDoOutput(true);
										            		JSONObject jsonParam = new JSONObject();
										            		// registration_code 1 marks the number-submission
										            		// step; the brand ID comes from an integer resource,
										            		// and id_platform is the same fixed value in all
										            		// three requests.
										            		jsonParam.put("registration_code", 1);
										            		// Identify application by brand ID
															jsonParam.put("id_brand", NotificationAccount.this.getResources().getInteger(R.integer.brand_id));
										            		jsonParam.put("id_platform", 4);
										            		// The number is read from the field, which was
										            		// disabled before this task was queued, so it is the
										            		// number the user just confirmed.
										            		jsonParam.put("phone_number", m_FieldPhoneNumber.getText().toString());
										            		OutputStream os = urlConnection.getOutputStream();
										            		byte[] input = jsonParam.toString().getBytes(StandardCharsets.UTF_8);
										            		os.write(input, 0, input.length);

										            		// getResponseCode completes the exchange and yields
										            		// the status, for example 204 on success; only the
										            		// status is used and no response body is read.
										            		httpResponseCode[0] = urlConnection.getResponseCode();
										            	}
										            	catch (ProtocolException p_ProtocolException)
										            	{
										            		// ProtocolException and MalformedURLException are
										            		// subclasses of IOException and are caught first, so
										            		// they leave the status at 0 rather than -1.
										            		p_ProtocolException.printStackTrace();
										            	}
										            	catch (MalformedURLException p_MalformedURLException)
										            	{
										            		p_MalformedURLException.printStackTrace();
										            	}
										            	catch (IOException p_IOException)
										            	{
										            		p_IOException.printStackTrace();
										            		// -1 marks a network failure, which the UI runnable
										            		// turns into the network-not-found dialog.
										            		httpResponseCode[0] = -1;
										            	}
										            	catch (JSONException p_JSONException)
										            	{
										            		p_JSONException.printStackTrace();
										            	}
										                finally
										                {
										                  // Runs on success and after every caught exception,
										                  // so the connection is released before the status is
										                  // posted.
										                  if (urlConnection != null) urlConnection.disconnect();
										                }

										                // Update UI on main thread
										                handler.post(new Runnable()
										                {
										                    @Override
										                    public void run()
										                    {
																// Enable "Validate" button and phone number field again
																m_ButtonValidate.setEnabled(true);
																m_FieldPhoneNumber.setEnabled(true);
																// A screen left or rotated meanwhile has no window for a dialog; a success is
																// still stored.
																if ((isFinishing() || isDestroyed()) && httpResponseCode[0] != 204)
																{
																	return;
																}

																// Status mapping for the first step: 204 advances,
																// and 402, 422 and -1 each have their own dialog.
																// The default branch covers every other value,
																// including the 0 left by a JSON or protocol error,
																// with the internal-error dialog.
																switch (httpResponseCode[0])
																{
																	case 204:// Success
																		// Update state and data locally
																		m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE;
																		// Saves the number from the field. The field stayed
																		// disabled during the request and was re-enabled
																		// only in this same main-thread run, so it still
																		// holds the number that was sent.
																		m_PushNotificationPhoneNumber = m_FieldPhoneNumber.getText().toString();
																		savePushNotificationSettings();
																		// Clearing the field readies it for the validation
																		// code; fillData then redraws the screen for the
																		// code step.
																		m_FieldPhoneNumber.setText("");

																		// Fill screen data
																		fillData();
																		break;
																	case 402:
																		// Launch an alert dialog to inform about the SMS quota
																		new AlertDialog.Builder(NotificationAccount.this)
																				.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
																				.setMessage(R.string.notification_http_sms_quota)
																				.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface dialog, int which)
																							{
																							}
																						}).show();
																		break;
																	case 422:
																		// Launch an alert dialog to inform about an invalid phone number
																		new AlertDialog.Builder(NotificationAccount.this)
																				.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
																				.setMessage(R.string.notification_http_invalid_phone_number)
																				.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface dialog, int which)
																							{
																							}
																						}).show();
																		break;
																	case -1:
																		// Launch an alert dialog to inform about connection timeout
																		new AlertDialog.Builder(NotificationAccount.this)
																				.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
																				.setMessage(R.string.network_not_found)
																				.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface dialog, int which)
																							{
																							}
																						}).show();
																		break;
																	default:
																		// Launch an alert dialog to inform about
																		// internal server error
																		new AlertDialog.Builder(NotificationAccount.this)
																				.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
																				.setMessage(R.string.notification_http_internal_error)
																				.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface dialog, int which)
																							{
																							}
																						}).show();
																		break;
																}
										                    }
										                });
										            }
										        });
										        // shutdown lets the queued request finish and then
										        // ends the executor's thread; each confirmation
										        // creates a new executor.
										        executor.shutdown();
											}
										})
						 		  .show();
						break;

					// Second step: an empty code is ignored silently, with no dialog, unlike an
					// empty number in the first step.
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
						// Do nothing if no validation code is entered
						if (TextUtils.isEmpty(m_FieldPhoneNumber.getText().toString()))
						{
							return;
						}

						// Initialize an executor to run network operation in background
				        ExecutorService executor = Executors.newSingleThreadExecutor();
				        Handler handler = new Handler(Looper.getMainLooper());
				        final int[] httpResponseCode = new int[1];

				        // Run network operation in background (avoids "NetworkOnMainThreadException")
				        executor.execute(new Runnable()
				        {
				            @Override
				            public void run()
				            {
				            	HttpURLConnection urlConnection = null;
				            	try
				            	{
				            		URL url = new URL("https://notify.service.example/notification/push/register/" + m_PushNotificationFCMToken);
				            		urlConnection = HttpDigestAuth.openConnection(url, "POST");
				            		urlConnection.setRequestProperty("Content-Type", "application/json");
				            		urlConnection.setDoOutput(true);
				            		JSONObject jsonParam = new JSONObject();
				            		// registration_code 2 sends the stored number together with
				            		// the entered code as a JSON number, for example field text
				            		// 123456 becomes 123456.
				            		jsonParam.put("registration_code", 2);
				            		// Identify application by brand ID
									jsonParam.put("id_brand", NotificationAccount.this.getResources().getInteger(R.integer.brand_id));
				            		jsonParam.put("id_platform", 4);
				            		jsonParam.put("phone_number", m_PushNotificationPhoneNumber);
									// Parsing happens after the connection is opened, so a
									// non-numeric code, or one above 2147483647, still reaches the
									// finally block that disconnects.
									jsonParam.put("sms_validation_code", Integer.parseInt(m_FieldPhoneNumber.getText().toString()));

				            		OutputStream os = urlConnection.getOutputStream();
				            		byte[] input = jsonParam.toString().getBytes(StandardCharsets.UTF_8);
				            		os.write(input, 0, input.length);

				            		httpResponseCode[0] = urlConnection.getResponseCode();
				            	}
				            	catch (ProtocolException p_ProtocolException)
				            	{
				            		p_ProtocolException.printStackTrace();
				            	}
				            	catch (MalformedURLException p_MalformedURLException)
				            	{
				            		p_MalformedURLException.printStackTrace();
				            	}
				            	catch (IOException p_IOException)
				            	{
				            		p_IOException.printStackTrace();
				            		// As in the first step, only a plain IOException sets -1; the
				            		// subclasses caught above keep 0.
				            		httpResponseCode[0] = -1;
				            	}
				            	catch (JSONException p_JSONException)
				            	{
				            		p_JSONException.printStackTrace();
				            	}
				            	catch (NumberFormatException p_NumberFormatException)
				            	{
				            		// A code that is not a number is not sent; 0 shows no dialog.
				            		p_NumberFormatException.printStackTrace();
				            	}
				                finally
				                {
				                  if (urlConnection != null) urlConnection.disconnect();
				                }

				                // Update UI on main thread
 				                handler.post(new Runnable()
				                {
				                    @Override
				                    public void run()
				                    {
										// A screen left or rotated meanwhile has no window for a dialog; a success is
										// still stored.
										if ((isFinishing() || isDestroyed()) && httpResponseCode[0] != 204)
										{
											return;
										}
										// Status mapping for the second step: 204, 400, 404, 422,
										// -1 and 500 each have a branch, and any other status,
										// including 0, shows nothing.
										switch (httpResponseCode[0])
										{
											case 204:// Success
												// Update state and data locally
												m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED;
												savePushNotificationSettings();
												// A success passes the first check even on a
												// finished screen, so this second check keeps the
												// confirmation dialog from being shown then.
												if (isFinishing() || isDestroyed())
												{
													break;
												}

												// Display alert message
												new AlertDialog.Builder(NotificationAccount.this)
													.setTitle(R.string.notification_account_alert_dialog_title_registration_ok)
													.setMessage(R.string.notification_account_alert_dialog_body_registered)
													.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
															{
																public void onClick(DialogInterface dialog, int which)
																{

																	// Went back to the previous views and then main view
																	setResult(NotificationAccount.RESULT_CANCEL, new Intent());
																	finish();
																}
															})
													.show();
												break;
											// Errors related to client
											case 400:
											// 400 and 404 share the internal-error message.
											case 404:
												// Launch an alert dialog to inform about bad request
												new AlertDialog.Builder(NotificationAccount.this)
														.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
														.setMessage(R.string.notification_http_internal_error)
														.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																	}
																}).show();
												break;
											// 422 has its own message for a wrong validation code.
											case 422:
												// Launch an alert dialog to inform about a wrong validation code
												new AlertDialog.Builder(NotificationAccount.this)
														.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
														.setMessage(R.string.notification_http_wrong_validation_code)
														.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																	}
																}).show();
												break;
											case -1:
												// Launch an alert dialog to inform about connection timeout
												new AlertDialog.Builder(NotificationAccount.this)
														.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
														.setMessage(R.string.network_not_found)
														.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																	}
																}).show();
												break;
											// Error related to server
											case 500:
												// Launch an alert dialog to inform about
												// internal server error
												new AlertDialog.Builder(NotificationAccount.this)
														.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
														.setMessage(R.string.notification_http_internal_error)
														.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																{
																	public void onClick(DialogInterface dialog, int which)
																	{
																	}
																}).show();
												break;
										}
				                    }
				                });
				            }
				        });
				        executor.shutdown();
						break;

					// fillData hides Validate in this state, so no request is sent here.
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED:
						break;
				} 
			}
		});

		// Cancel acts only in the code step, where fillData shows it, and resets locally without
		// contacting the server.
		m_ButtonCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				switch (m_PushNotificationRegistrationState)
				{
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
						break;
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
						// Go back to not registered state, without phone number
						m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED;
						// The number is cleared and all three values are saved, so reopening this
						// screen also starts on the number-entry step.
						m_PushNotificationPhoneNumber = "";
						savePushNotificationSettings();
						m_FieldPhoneNumber.setText("");

						// Fill screen data
						fillData();
						break;
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED:
						break;
				}
			}
		});

		// Delete acts only when registered; it asks for confirmation, then sends registration_code
		// 3.
		m_ButtonDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switch (m_PushNotificationRegistrationState)
				{
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED:
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE:
						break;
					case Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED:
						// Display an alert dialog to confirm the deletion of the phone number
						new AlertDialog.Builder(NotificationAccount.this)
								.setTitle("")
								.setMessage(R.string.notification_account_alert_dialog_body_confirm_delete_phone_number)
								.setNegativeButton(
										R.string.notification_button_cancel,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
											// Alert dialog closed. Nothing to do
											}
										})
								.setPositiveButton(
										R.string.notification_button_ok,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												// Initialize an executor to run network operation in background
												ExecutorService executor = Executors.newSingleThreadExecutor();
												Handler handler = new Handler(Looper.getMainLooper());
												final int[] httpResponseCode = new int[1];

												// Run network operation in background (avoids "NetworkOnMainThreadException")
												executor.execute(new Runnable()
												{
													@Override
													public void run()
													{
														HttpURLConnection urlConnection = null;
														try
														{
															URL url = new URL("https://notify.service.example/notification/push/register/" + m_PushNotificationFCMToken);
															urlConnection = HttpDigestAuth.openConnection(url, "POST");
															urlConnection.setRequestProperty("Content-Type", "application/json");
															urlConnection.setDoOutput(true);
															JSONObject jsonParam = new JSONObject();
															// registration_code 3 marks deletion; the rest of
															// the body has the same fields as the other two
															// requests.
															jsonParam.put("registration_code", 3);
															// Identify application by brand ID
															jsonParam.put("id_brand", NotificationAccount.this.getResources().getInteger(R.integer.brand_id));
															jsonParam.put("id_platform", 4);
															// The field holds the stored number here, because
															// fillData wrote it there for the registered state.
															jsonParam.put("phone_number", m_FieldPhoneNumber.getText().toString());
															OutputStream os = urlConnection.getOutputStream();
															byte[] input = jsonParam.toString().getBytes(StandardCharsets.UTF_8);
															os.write(input, 0, input.length);

															httpResponseCode[0] = urlConnection.getResponseCode();

														} catch (ProtocolException p_ProtocolException) {
															p_ProtocolException.printStackTrace();
														} catch (MalformedURLException p_MalformedURLException) {
															p_MalformedURLException.printStackTrace();
														} catch (IOException p_IOException) {
															p_IOException.printStackTrace();
															// -1 again marks a network failure and selects the
															// network-not-found dialog.
															httpResponseCode[0] = -1;
														} catch (JSONException p_JSONException) {
															p_JSONException.printStackTrace();
														} finally {
															if (urlConnection != null)
																urlConnection.disconnect();
														}
														// Update UI on main thread
														handler.post(new Runnable()
														{
															@Override
															public void run() {
																// A screen left or rotated meanwhile has no window for a dialog; a success is
																// still stored.
																if ((isFinishing() || isDestroyed()) && httpResponseCode[0] != 204)
																{
																	return;
																}
																// Status mapping for deletion: 204 resets, 400, 404
																// and 500 share the deletion-not-possible dialog, -1
																// gets the network dialog, and any other value,
																// including 0, shows nothing.
																switch (httpResponseCode[0])
																{
																	case 204:// Success
																		// Update state and data locally
																		m_PushNotificationRegistrationState = Settings.PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED;
																		m_PushNotificationPhoneNumber = "";
																		savePushNotificationSettings();
																		m_FieldPhoneNumber.setText("");

																		// Fill screen data
																		fillData();
																		break;
																	// Errors related to client
																	case 400:
																	// 400 and 404 fall through to the 500 branch.
																	case 404:
																	// Error related to server
																	case 500:
																		// Launch an alert dialog to inform about
																		// internal server error
																		new AlertDialog.Builder(NotificationAccount.this)
																				.setTitle(R.string.notification_account_alert_dialog_title_deletion_not_possible)
																				.setMessage(R.string.notification_http_internal_error)
																				.setPositiveButton(R.string.notification_button_ok,new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface dialog, int which)
																							{
																							}
																						}).show();
																		break;
																	case -1:
																		// Launch an alert dialog to inform about connection timeout
																		new AlertDialog.Builder(NotificationAccount.this)
																				.setTitle(R.string.notification_account_alert_dialog_title_registration_error)
																				.setMessage(R.string.network_not_found)
																				.setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener()
																				{
																				 	public void onClick(DialogInterface dialog, int which)
																				 	{
																				 	}
																				}).show();
																		break;
																}
															}
														});
													}
												});
												// As in the other steps, the executor stops after
												// its single task.
												executor.shutdown();
											}
										})
								.show();
						break;
				}
			}
		});	
	}

	//==========================================================================================
	// Default system handler for auxiliary device buttons.
	//==========================================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back sets RESULT_CANCEL before finish so the caller receives it; the event is then still
		// passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Went back to the previous views and then main view
			setResult(NotificationAccount.RESULT_CANCEL, new Intent());
			finish();
	   }
	
	   return super.onKeyDown(keyCode, event);
	}
}

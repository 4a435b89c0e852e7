/*
 * Runs one account operation against a server on a background thread and reports the numeric
 * result code to the user. onPreExecute shows an indeterminate progress dialog. doInBackground
 * passes the string parameters to performRecharge, which chooses a form POST by paymentType.
 * onPostExecute closes the progress dialog and turns the code into an alert or a toast. Types 1, 3
 * and 4 first get a nonce through RechargeManager.requestAuth and send the password encrypted with
 * it, while type 2 posts the payment details directly. Every local failure ends as -1.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The meaning of the execute() arguments depends on paymentType. Type 1 takes the card number and
 * serial. Type 2 takes the amount, transaction reference, currency and payment type, in that
 * order. Type 3 takes the pin number and pin password. Type 4 takes the target and the transfer
 * amount.
 */
final class RechargeTask extends AsyncTask<String, Void, Integer>
{
    /**
     * Set by showDialog and read by RechargeDialogListener to dismiss the alert; it stays null
     * until onPostExecute shows an alert.
     */
    AlertDialog dialog;
    private int paymentType;
    private String password;
    private String url;
    private ProgressDialog progressDialog;
    private String user;

    /**
     * Supplies the context for the progress dialog, the alerts, the toasts and the broadcast sent
     * from RechargeDialogListener.
     */
    final RechargeManager manager;

    /**
     * The progress dialog is built here from manager.context, so that context must be able to host
     * a dialog when the task is created; like any AsyncTask, an instance can be executed only
     * once.
     */
    public RechargeTask(RechargeManager rechargeManager,String url, String user, String pass,int paymentType)
    {
       
        super();
        this.manager = rechargeManager;
        this.url = url;
        this.user = user;
        this.password = pass;
        this.paymentType = paymentType;
        this.progressDialog = new ProgressDialog(manager.context);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setTitle("Processing");
    }
    /**
     * Posts a card recharge as a URL-encoded form and returns the first field of the parsed reply
     * as an int. It returns -1 when the request throws, the reply has no body, parseResponse
     * returns null, or the field is not a number.
     */
    private int postCardRecharge(String strCardNo, String strCardSerial, String strPass, String nonceToAdd)
    {
        int nResultCode = -1;
        HttpResponse responseServer = null;
        DefaultHttpClient objHttpClient = null;
        String strResponseServer;
        String[] arrResponse;
        Log.d("Recharge", "*******Inside rechargeRequestByCardHttpPost*******");
        try
        {
            Log.d("Recharge", "Provided Card serial " + strCardSerial);
            objHttpClient = new DefaultHttpClient();
            HttpPost objHttpPost = new HttpPost(url);
            List<NameValuePair> objNameValuePairs = new ArrayList<NameValuePair>(1);
            objNameValuePairs.add(new BasicNameValuePair("user", user));
            objNameValuePairs.add(new BasicNameValuePair("nonce", nonceToAdd));
            objNameValuePairs.add(new BasicNameValuePair("password", strPass));
            objNameValuePairs.add(new BasicNameValuePair("type", "recharge"));
            objNameValuePairs.add(new BasicNameValuePair("paymentType", "1"));
            objNameValuePairs.add(new BasicNameValuePair("cardNo", strCardNo));
            objHttpPost.setEntity(new UrlEncodedFormEntity(objNameValuePairs));
            
            // An exception here leaves responseServer null, and the check below then keeps the -1
            // result.
            responseServer = objHttpClient.execute(objHttpPost);
        }
        catch (Exception e)
        {
            Log.e("Recharge", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
        }
        if (responseServer == null || responseServer.getEntity() == null)
            Log.d("Recharge", "responseEntity is null");
        else
        {
            try
            {
                strResponseServer = EntityUtils.toString(responseServer.getEntity());
                Log.d("Recharge", "Response before parsing " + strResponseServer.trim());
                arrResponse = RechargeManager.parseResponse(strResponseServer.trim());
                if (arrResponse != null)
                {
                    // For example, a reply that parses to a first field of "0" gives 0, which
                    // onPostExecute shows as success; a NumberFormatException is caught below and
                    // leaves -1.
                    nResultCode = Integer.parseInt(arrResponse[0]);
                }
            }
            catch (ParseException e2)
            {
                e2.printStackTrace();
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        // Shut down on every path, because each call creates its own client and nothing else
        // releases its connections.
        if (objHttpClient != null)
            objHttpClient.getConnectionManager().shutdown();
        return nResultCode;
    }
    /**
     * Posts an online payment without a nonce or password. The task's user is sent as CustomerID.
     * The method returns the reply code, or -1 on any failure.
     */
    private int postPaypalRecharge(String strCustomerID, String strAmount, String strCurrency, String strPaymentType,
            String strTransactionRef)
    {
        int nResultCode = -1;
        HttpResponse responseServer = null;
        DefaultHttpClient objHttpClient = null;
        String strResponseServer;
        String[] arrResponse;
        Log.d("Recharge", "*******Inside rechargeRequestForPaypal*******");
        try
        {
            objHttpClient = new DefaultHttpClient();
            HttpPost objHttpPost = new HttpPost(url);
            List<NameValuePair> objNameValuePairs = new ArrayList<NameValuePair>(1);
            objNameValuePairs.add(new BasicNameValuePair("CustomerID", strCustomerID));
            objNameValuePairs.add(new BasicNameValuePair("paymentType", strPaymentType));
            objNameValuePairs.add(new BasicNameValuePair("Transaction_Ref", strTransactionRef));
            objNameValuePairs.add(new BasicNameValuePair("Amount", strAmount));
            objNameValuePairs.add(new BasicNameValuePair("Currency", strCurrency));

            objHttpPost.setEntity(new UrlEncodedFormEntity(objNameValuePairs));
            // Unlike the other posts, execute runs inside the outer try, so a network failure goes
            // to the outer catch and leaves -1.
            responseServer = objHttpClient.execute(objHttpPost);
            if (responseServer.getEntity() == null)
                Log.d("Recharge", "responseEntity is null");
            else
            {
                try
                {
                    strResponseServer = EntityUtils.toString(responseServer.getEntity());
                    Log.d("Recharge", "Response before parsing " + strResponseServer.trim());
                    // Online payment responses come as "<code><br/><description>"
                    arrResponse = strResponseServer.trim().split("<br/>");
                    // For example, "0<br/>Success" splits into two parts and gives 0; a reply of
                    // any other shape falls back to RechargeManager.parseResponse.
                    if (arrResponse.length == 2)
                    {
                        nResultCode = Integer.parseInt(arrResponse[0]);
                    }
                    else
                    {
                        arrResponse = RechargeManager.parseResponse(strResponseServer.trim());
                        if (arrResponse != null)
                        {
                            nResultCode = Integer.parseInt(arrResponse[0]);
                        }
                    }
                }
                catch (ParseException e2)
                {
                    e2.printStackTrace();
                }
                catch (IOException e2)
                {
                    e2.printStackTrace();
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Recharge", "Exeption during rechargeRequestForOnlinePayments -" + e);
        }
        if (objHttpClient != null)
            objHttpClient.getConnectionManager().shutdown();
        return nResultCode;
    }
    /**
     * Returns -1 if url, user or password is null, and also on any exception thrown here. For the
     * nonce-based types, the auth status code becomes the result when no nonce comes back. When a
     * nonce does arrive, the chosen post's code replaces that status.
     */
    private Integer performRecharge(String... params) {
        AuthResponse authRespone = null;
        int statusCode = -1;
        String nonce = null;
        String encryptedPassword = null;
        try {
            if (url == null || user == null || password == null) {
                statusCode = -1;
            } else {

                // Online payments post directly; the other types first request a nonce
                if (paymentType == 2) {
                    // Reads four params for type 2; a shorter array throws, the outer catch
                    // handles it, and the result stays -1.
                    String strAmount = params[0];
                    String strTransactionRef = params[1];
                    String strCurrency = params[2];
                    String strPaymentType = params[3];
                    statusCode = postPaypalRecharge(user, strAmount, strCurrency, strPaymentType, strTransactionRef);
                    Log.d("Recharge", "Response code : "+statusCode+" Description : "+RechargeManager.getResponseDescription(statusCode));
                } else {
                    // requestAuth must run before any nonce-based post, because its nonce is both
                    // sent in the form and used to encrypt the password.
                    authRespone = RechargeManager.requestAuth(url, user);
                    if ((authRespone != null)) {
                        Log.d("Recharge", "Status Code :" + authRespone.statusCode + " Nonce :" + authRespone.nonce);
                        // The auth status is kept as the result unless a post below replaces it.
                        // With a nonce and a paymentType other than 1, 3 or 4, this status is what
                        // onPostExecute receives.
                        statusCode = authRespone.statusCode;
                        Log.d("Recharge", "Response code : "+statusCode+" Description : "+RechargeManager.getResponseDescription(statusCode));
                        if (authRespone.nonce != null) {
                        	nonce = authRespone.nonce;
                            encryptedPassword = RechargeManager.encryptPassword(nonce, user, password);
                            if (paymentType == 1) {
                                // params[0] is sent as cardNo; params[1] is passed as the card
                                // serial.
                                statusCode = postCardRecharge(params[0], params[1], encryptedPassword, nonce);
                                Log.d("Recharge", "Response code : "+statusCode+" Description : "+RechargeManager.getResponseDescription(statusCode));
                            } else if (paymentType == 3) {
                                // params[0] is sent as pinNo and params[1] as pinPassword.
                                statusCode = postPinRecharge(params[0], params[1], encryptedPassword, nonce);
                                Log.d("Recharge", "Response code : "+statusCode+" Description : "+RechargeManager.getResponseDescription(statusCode));
                                
                            } else if (paymentType == 4) {

                            	Log.i("Transfer", "payment type balance transfer");
                                // params[0] is sent as pinNoToRecharge and params[1] as
                                // transferAmount.
                                statusCode = postBalanceTransfer(params[0], params[1], encryptedPassword, nonce);
                                Log.d("Recharge", "Response code : "+statusCode+" Description : "+RechargeManager.getResponseDescription(statusCode));

                            }
                        }
                    } else {
                        statusCode = -1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }
    /**
     * Builds an alert that cannot be cancelled, so Ok is its only exit. RechargeDialogListener
     * handles Ok, and the alert is stored in dialog so that listener can dismiss it.
     */
    private void showDialog(String title,String message)
    {
        dialog = new AlertDialog.Builder(manager.context).setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton("Ok", new RechargeDialogListener(this)).create();
        dialog.show();
    }
   
    /**
     * Follows the same request and parse flow as postCardRecharge, but sends the pin number and
     * pin password with paymentType "3". It returns the parsed code or -1.
     */
    private int postPinRecharge(String strPinNo, String strPinPass, String strPass, String nonceToAdd) {
        int nResultCode = -1;
        HttpResponse responseServer = null;
        DefaultHttpClient objHttpClient = null;
        String strResponseServer;
        String[] arrResponse;
        Log.d("Recharge", "*******Inside rechargeRequestByPinHttpPost*******");
        
        try {
            objHttpClient = new DefaultHttpClient();
            HttpPost objHttpPost = new HttpPost(url);
            List<NameValuePair> objNameValuePairs = new ArrayList<NameValuePair>(1);
            objNameValuePairs.add(new BasicNameValuePair("user", user));
            objNameValuePairs.add(new BasicNameValuePair("nonce", nonceToAdd));
            objNameValuePairs.add(new BasicNameValuePair("password", strPass));
            objNameValuePairs.add(new BasicNameValuePair("type", "recharge"));
            objNameValuePairs.add(new BasicNameValuePair("paymentType", "3"));
            objNameValuePairs.add(new BasicNameValuePair("pinNo", strPinNo));
            objNameValuePairs.add(new BasicNameValuePair("pinPassword", strPinPass));
            objHttpPost.setEntity(new UrlEncodedFormEntity(objNameValuePairs));

            responseServer = objHttpClient.execute(objHttpPost);
        } catch (Exception e) {
            Log.e("Recharge", "Exeption during httpExecute of rechargeRequestByPinHttpPost -" + e);
        }
        if (responseServer == null || responseServer.getEntity() == null)
            Log.d("Recharge", "responseEntity is null");
        else {
            try {
                strResponseServer = EntityUtils.toString(responseServer.getEntity());
                Log.d("Recharge", "Response before parsing " + strResponseServer.trim());
                arrResponse = RechargeManager.parseResponse(strResponseServer.trim());
                if (arrResponse != null) {
                    nResultCode = Integer.parseInt(arrResponse[0]);
                }
            } catch (ParseException e2) {
                e2.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (objHttpClient != null)
            objHttpClient.getConnectionManager().shutdown();
        return nResultCode;
    }
    
    /**
     * Follows the same request and parse flow, but sends type "balanceTransfer" with the target
     * and the amount. It returns the parsed code or -1.
     */
    private int postBalanceTransfer(String toRecharge,String transferAmount,String strPass,String nonceToAdd)
    {
    	int nResultCode = -1;
        HttpResponse responseServer = null;
        DefaultHttpClient objHttpClient = null;
        String strResponseServer;
        String[] arrResponse;
        Log.d("Recharge", "*******Inside rechargeRequestByBalanceTransferHttpPost*******");
        
        try
        {
            objHttpClient = new DefaultHttpClient();
            HttpPost objHttpPost = new HttpPost(url);
            List<NameValuePair> objNameValuePairs = new ArrayList<NameValuePair>(1);
            objNameValuePairs.add(new BasicNameValuePair("user", user));
            objNameValuePairs.add(new BasicNameValuePair("nonce", nonceToAdd));
            objNameValuePairs.add(new BasicNameValuePair("password", strPass));
            objNameValuePairs.add(new BasicNameValuePair("type", "balanceTransfer"));
            objNameValuePairs.add(new BasicNameValuePair("pinNoToRecharge", toRecharge));
            objNameValuePairs.add(new BasicNameValuePair("transferAmount", transferAmount));
            
            objHttpPost.setEntity(new UrlEncodedFormEntity(objNameValuePairs));
            
            responseServer = objHttpClient.execute(objHttpPost);
        }
        catch (Exception e)
        {
            Log.e("Recharge", "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
        }
        if (responseServer == null || responseServer.getEntity() == null)
            Log.d("Recharge", "responseEntity is null");
        else
        {
            try
            {
                strResponseServer = EntityUtils.toString(responseServer.getEntity());
                Log.d("Recharge", "Response before parsing " + strResponseServer.trim());
                arrResponse = RechargeManager.parseResponse(strResponseServer.trim());
                if (arrResponse != null)
                {
                    nResultCode = Integer.parseInt(arrResponse[0]);
                }
            }
            catch (ParseException e2)
            {
                e2.printStackTrace();
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        if (objHttpClient != null)
            objHttpClient.getConnectionManager().shutdown();
        return nResultCode;
    }
    
    /**
     * Runs on a worker thread and touches no views; all progress and result UI happens in the
     * main-thread callbacks around it.
     */
    @Override
    protected final Integer doInBackground(String... params)
    {
        return performRecharge(params);
    }
   
    @Override
    protected final void onPostExecute(Integer result)
    {
       // Closed first on every path, including codes that show nothing afterwards.
       if(progressDialog.isShowing()) progressDialog.dismiss();
       // performRecharge always returns a boxed int, so unboxing here never meets null.
       switch (result)
        {
        // The codes are compared as plain numbers, so a server code missing from these cases falls
        // to the default branch.
        case 0:
             showDialog("Success","Recharge Successful");
            break;
        case 101:
             showDialog("Error","Recharge Failed, Internal server error");
            break;
        case 114:
             showDialog("Error","Recharge Failed, Invalid parameter");
            break;
        case 105:
             showDialog("Error","Recharge Failed, Insufficient Parameter");
            break;
        case 124:
             showDialog("Error","Recharge Failed, Currency Mismatch");
            break;
        case 123:
             showDialog("Error","Recharge Failed, Amount Mismatch");
            break;
        case 103:
             showDialog("Error","Recharge Failed, Invalid User");
            break;
        case 108:
             showDialog("Error","Recharge Failed, Invalid password");
            break;
        case 109:
             showDialog("Error","Recharge Failed, Invalid User");
            break;
        case 119:
             showDialog("Error","Recharge Failed, Invalid Card serial");
            break;
        // 120, -1 and the default branch word the message by paymentType: type 4 says "Balance
        // transfer", and every other type says "Recharge".
        case 120:
            if (paymentType == 1) 
                     showDialog("Error","Recharge Failed, Payment Failure");
            else if (paymentType == 4) 
                    showDialog("Error","Balance transfer Failed, Payment Failure");
            else
                showDialog("Error","Recharge Failed, Payment Failure");
            break;
        case 125:
             showDialog("Error","Recharge Failed, Duplicate Request");
            break;
        case 130:
             showDialog("Error","Recharge Failed, Incomplete Payment");
            break;
          case 131:
              showDialog("Error","Recharge Failed, Transaction was cancelled");
              break;
          case 132:
             showDialog("Error","Recharge Failed, Payment refused by aquirer");
              break;
          case 133:
             showDialog("Error","Recharge Failed, Uncertain Payment");
              break;
          // 121 and 122 show a short toast instead of an alert, so dialog is not set and
          // RechargeDialogListener never runs for them.
          case 121:
         	  Toast.makeText(manager.context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
              break;
          case 122:
         	  Toast.makeText(manager.context, "Recharge History found", Toast.LENGTH_SHORT).show();
              break;
          case 110:
         	
              break;
        // 118 shows a success alert for type 1 (recharge) and type 4 (balance transfer) only.
        case 118:
            if (paymentType == 1) 
                    showDialog("Success","Recharge Successful");
            else if (paymentType == 4) 
                   showDialog("Success","Balance transfer Successful");
            break;
        // -1 covers every local failure: missing url, user or password, network errors, an empty
        // or unparsable reply, and caught exceptions.
        case -1:
            if (paymentType == 1) 
                    showDialog("Error","Recharge Failed");
            else if (paymentType == 4) 
                    showDialog("Error","Balance transfer Failed");
            else
                showDialog("Error","Recharge Failed");
            break;
        default:
        	  if(paymentType == 1)
                  showDialog("Error","Recharge Failed"); 
           else if (paymentType == 4) 
              showDialog("Error","Balance transfer Failed"); 
           else
             showDialog("Error","Recharge Failed"); 
            break;
        }
    }
    /**
     * Runs on the main thread before doInBackground starts, so the spinner stays up for the whole
     * request.
     */
    @Override
    protected final void onPreExecute()
    {
     progressDialog.setMessage("One Moment...");
     progressDialog.show();
    }
}

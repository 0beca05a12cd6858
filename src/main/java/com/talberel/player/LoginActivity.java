package com.talberel.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

/** Launcher: pick a player server, sign in to its portal, then open the guide. */
public class LoginActivity extends Activity {
  private final Handler main = new Handler(Looper.getMainLooper());
  private ArrayList<Servers.Row> servers = new ArrayList<Servers.Row>();
  private Spinner serverPick;
  private EditText portalField, userField, passField;
  private TextView status;
  private Button signIn;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // A saved login skips the form.
    if (Session.signedIn(this)) { startActivity(new Intent(this, GuideActivity.class)); finish(); return; }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG); Ui.pad(root,this,24,16);
    root.addView(Ui.title(this,getString(R.string.app_name)));
    root.addView(Ui.label(this,"Server",13,Ui.MUTED,false));
    serverPick = new Spinner(this); serverPick.setBackground(Ui.round(Ui.SURFACE,Ui.dp(this,8),Ui.BORDER,Ui.dp(this,1))); root.addView(serverPick,Ui.fill(4,this));
    portalField = field("Portal URL (http://host:port)",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); root.addView(portalField,Ui.fill(4,this));
    userField = field("Username",InputType.TYPE_CLASS_TEXT); userField.setText(Session.lastUser(this)); root.addView(userField,Ui.fill(4,this));
    passField = field("Password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); root.addView(passField,Ui.fill(4,this));
    signIn = Ui.primary(this,"Sign in"); root.addView(signIn,Ui.fill(4,this));
    status = Ui.label(this,"Loading servers…",13,Ui.MUTED,false); Ui.pad(status,this,4,8); root.addView(status);
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.BG); scroll.setFillViewport(true); scroll.addView(root);
    setContentView(scroll,new ViewGroup.LayoutParams(-1,-1));
    FocusNav.column(serverPick,portalField,userField,passField,signIn);
    // Picking a server puts its portal in the field, which stays editable for other portals.
    serverPick.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(i>=0&&i<servers.size())portalField.setText(servers.get(i).url);}public void onNothingSelected(AdapterView<?> p){}});
    signIn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){signIn();}});
    // The registry is network I/O, so it is read on a worker; the spinner is filled on the main thread.
    new Thread(new Runnable(){public void run(){final ArrayList<Servers.Row> list=Servers.load();main.post(new Runnable(){public void run(){servers=list;ArrayAdapter<Servers.Row> a=new ArrayAdapter<Servers.Row>(LoginActivity.this,android.R.layout.simple_spinner_item,list);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);serverPick.setAdapter(a);int at=Servers.indexOf(list,Session.lastServerId(LoginActivity.this));serverPick.setSelection(at);status.setText(list.size()+" servers");}});}}).start();
  }

  private EditText field(String hint,int type){EditText e=new EditText(this);e.setHint(hint);e.setInputType(type);e.setSingleLine(true);e.setTextColor(Ui.TEXT);e.setHintTextColor(Ui.MUTED);e.setBackground(Ui.round(Ui.SURFACE,Ui.dp(this,8),Ui.BORDER,Ui.dp(this,1)));Ui.pad(e,this,12,10);return e;}

  /**
   * The server id and name are saved only when the portal is the picked server's own URL; an
   * edited portal saves without a server, so the last picked one is kept.
   */
  private void signIn(){
    final String portal=Session.normalizePortal(portalField.getText().toString()),user=userField.getText().toString().trim(),pass=passField.getText().toString();
    int at=serverPick.getSelectedItemPosition();
    final Servers.Row row=at>=0&&at<servers.size()&&portal.equalsIgnoreCase(servers.get(at).url)?servers.get(at):null;
    signIn.setEnabled(false); status.setText("Signing in…");
    new Thread(new Runnable(){public void run(){try{final XtreamClient.Auth auth=XtreamClient.login(portal,user,pass);main.post(new Runnable(){public void run(){signIn.setEnabled(true);if(!auth.ok){status.setText(auth.message);return;}
      if(row!=null)Session.save(LoginActivity.this,portal,user,pass,auth.expiry,auth.status,auth.maxConnections,row.id,row.name);else Session.save(LoginActivity.this,portal,user,pass,auth.expiry,auth.status,auth.maxConnections);
      startActivity(new Intent(LoginActivity.this,GuideActivity.class));finish();}});}catch(final Exception ex){main.post(new Runnable(){public void run(){signIn.setEnabled(true);status.setText(friendly(ex));}});}}}).start();
  }

  /** A short sentence for a failed portal call; the messages XtreamClient writes itself pass through. */
  static String friendly(Exception ex){
    if(ex instanceof UnknownHostException)return "The portal's address could not be found. Check the URL.";
    if(ex instanceof SocketTimeoutException)return "The portal took too long to answer. Try again.";
    if(ex instanceof ConnectException||ex instanceof NoRouteToHostException)return "The portal could not be reached. Check the URL and your connection.";
    if(ex instanceof MalformedURLException)return "The portal URL is not valid.";
    if(ex instanceof JSONException)return "The portal sent a reply that could not be read.";
    if(ex!=null&&ex.getClass()==Exception.class&&ex.getMessage()!=null)return ex.getMessage();
    return "Something went wrong. Try again.";
  }
}

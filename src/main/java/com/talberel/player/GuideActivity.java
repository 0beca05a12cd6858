/*
 * Shows a three-pane live TV guide with category, channel and programme lists, filled by
 * background threads that post their results back through the main-thread handler. Picking a
 * category loads its channels and then the first channel's guide, and picking a channel loads its
 * short guide. Tapping any guide row plays the selected channel live, not the tapped programme.
 * The fields cats, channels, programmes, channel and catIndex are written only on the main thread.
 * The loaders compare their replies against channel and catIndex and drop any reply for a
 * selection that has since changed.
 */
package com.talberel.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class GuideActivity extends Activity {
  /**
   * Workers post every view update through this handler, because views may only be touched on the
   * main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private ArrayList<XtreamClient.Item> cats = new ArrayList<XtreamClient.Item>();
  private ArrayList<XtreamClient.Item> channels = new ArrayList<XtreamClient.Item>();
  private ArrayList<XtreamClient.Item> programmes = new ArrayList<XtreamClient.Item>();
  private ListView catList, chanList, epgList;
  private TextView status;
  private CatAdapt catAdapt; private ChanAdapt chanAdapt; private EpgAdapt epgAdapt;
  /**
   * channel is the channel whose guide is shown or loading, and it is the one a guide tap plays;
   * catIndex is the highlighted position in cats.
   */
  private XtreamClient.Item channel; private int catIndex;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG); root.setLayoutParams(new ViewGroup.LayoutParams(-1,-1)); Ui.pad(root,this,10,10);
    root.addView(Ui.title(this,"TV Guide"));
    status = Ui.label(this,"Loading…",13,Ui.MUTED,false); status.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,6)); root.addView(status);
    // Wide screens show the three lists side by side; narrow ones stack categories and channels above the guide.
    boolean tablet = getResources().getDisplayMetrics().widthPixels >= Ui.dp(this,700);
    // Zero height with weight 1 lets the lists take all the height left under the title and status
    // line.
    LinearLayout columns = new LinearLayout(this); columns.setOrientation(tablet ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); columns.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1f));
    catList=Rows.list(this); chanList=Rows.list(this); epgList=Rows.list(this); catAdapt=new CatAdapt(); chanAdapt=new ChanAdapt(); epgAdapt=new EpgAdapt(); catList.setAdapter(catAdapt); chanList.setAdapter(chanAdapt); epgList.setAdapter(epgAdapt);
    // The weights split the width 26/32/42 percent; weight() gives each pane zero width, so the
    // weights alone decide the split.
    if(tablet){ columns.addView(catList,weight(0.26f,true)); columns.addView(chanList,weight(0.32f,true)); columns.addView(epgList,weight(0.42f,true)); }
    else { LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setLayoutParams(new LinearLayout.LayoutParams(-1,0,0.45f)); top.addView(catList,weight(0.42f,true)); top.addView(chanList,weight(0.58f,true)); columns.addView(top); columns.addView(epgList,new LinearLayout.LayoutParams(-1,0,0.55f)); }
    root.addView(columns); setContentView(root,new ViewGroup.LayoutParams(-1,-1));
    // The position is stored before loading so the reply check in loadChannels can compare the
    // category against cats at this index.
    catList.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> p,View v,int i,long id){if(i<0||i>=cats.size())return;catIndex=i;loadChannels(cats.get(i));}});
    chanList.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> p,View v,int i,long id){if(i<0||i>=channels.size())return;loadEpg(channels.get(i));}});
    // The tapped row is ignored. The whole channel list is saved as the playlist with the current
    // channel's position, and the live URL is built from the session's portal, user, password and
    // format flag.
    epgList.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> p,View v,int i,long id){if(channel==null)return;Catalog.savePlaylist(GuideActivity.this,channels,indexOf(channel));boolean ts=Session.useTs(GuideActivity.this);String url=XtreamClient.liveUrl(Session.portal(GuideActivity.this),Session.user(GuideActivity.this),Session.pass(GuideActivity.this),channel.id,ts);Intent play=new Intent(GuideActivity.this,PlayerActivity.class);play.putExtra("url",url);play.putExtra("title",Rows.label(channel));play.putExtra("kind","live");play.putExtra("id",channel.id);startActivity(play);}});
    // Categories are synced from the server only when none are cached, and each progress message
    // is relayed to the status line; a failure anywhere in the sync or load shows a friendly
    // message instead.
    new Thread(new Runnable(){public void run(){try{if(!Catalog.hasCats(GuideActivity.this,"live"))Catalog.sync(GuideActivity.this,"live",new Catalog.Progress(){public void message(final String t){main.post(new Runnable(){public void run(){status.setText(t);}});}});
      // Back on the main thread, the first watchable category is highlighted and its channels are
      // loaded; with no categories nothing more is fetched.
      final ArrayList<XtreamClient.Item> live=Catalog.liveCategoriesWithCounts(GuideActivity.this);main.post(new Runnable(){public void run(){cats=live;catIndex=XtreamClient.firstWatchable(live);catAdapt.setData(cats);catAdapt.setSelected(catIndex);status.setText(live.size()+" categories");if(live.size()>0){catList.setSelection(catIndex);loadChannels(live.get(catIndex));}}});}catch(final Exception ex){main.post(new Runnable(){public void run(){status.setText(LoginActivity.friendly(ex));}});}}}).start();
  }
  /**
   * Channels are matched by id, not by reference. The method falls back to 0 when c is null or not
   * in the current list, for example a channel from an earlier category.
   */
  private int indexOf(XtreamClient.Item c){if(c==null)return 0;for(int i=0;i<channels.size();i++)if(c.id!=null&&c.id.equals(channels.get(i).id))return i;return 0;}
  /**
   * Clears the current channel and guide before showing the new category, so a guide tap in
   * between does nothing, then auto-loads the first channel's guide. An empty category leaves all
   * three lists empty. A reply for a category that is no longer the selected one is dropped.
   */
  private void loadChannels(final XtreamClient.Item category){status.setText("Loading "+Rows.label(category)+"…");catAdapt.setSelected(catIndex);final String id=category.id;new Thread(new Runnable(){public void run(){try{final ArrayList<XtreamClient.Item> rows=Catalog.streams(GuideActivity.this,"live",id,true);main.post(new Runnable(){public void run(){if(cats.get(catIndex)!=category)return;channels=rows;channel=null;programmes=new ArrayList<XtreamClient.Item>();chanAdapt.setData(channels);chanAdapt.setSelected(-1);epgAdapt.setData(programmes);status.setText(rows.size()+" channels · "+Rows.label(category));if(rows.size()>0)loadEpg(rows.get(0));}});}catch(final Exception ex){main.post(new Runnable(){public void run(){status.setText(LoginActivity.friendly(ex));}});}}}).start();}
  /**
   * Selects the channel before its guide arrives, so a tap on the guide list plays this channel
   * even while loading. Session values are read here on the main thread and handed to the worker.
   * Each call starts its own fetch; a reply for a channel that is no longer the selected one is
   * dropped, so a slower earlier reply cannot overwrite the guide of a later-picked channel.
   */
  private void loadEpg(final XtreamClient.Item ch){channel=ch;chanAdapt.setSelected(indexOf(ch));status.setText("Guide · "+Rows.label(ch));final String p=Session.portal(this),u=Session.user(this),pa=Session.pass(this);new Thread(new Runnable(){public void run(){try{final ArrayList<XtreamClient.Item> e=XtreamClient.shortEpgList(p,u,pa,ch.id);main.post(new Runnable(){public void run(){if(channel!=ch)return;programmes=e;if(programmes.size()==0){XtreamClient.Item no=new XtreamClient.Item();no.name="No programme found. Tap to watch live.";programmes.add(no);}epgAdapt.setData(programmes);}});}catch(Exception ex){main.post(new Runnable(){public void run(){if(channel!=ch)return;programmes=new ArrayList<XtreamClient.Item>();XtreamClient.Item no=new XtreamClient.Item();no.name="No programme found. Tap to watch live.";programmes.add(no);epgAdapt.setData(programmes);}});}}}).start();}
  /**
   * With h true the width is 0, so w sets the pane's share of a horizontal row; otherwise the pane
   * fills the width. Height always matches the parent, and a 6dp right margin separates the panes.
   */
  private LinearLayout.LayoutParams weight(float w,boolean h){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(h?0:-1,-1,w);p.rightMargin=Ui.dp(this,6);return p;}
  /**
   * The row index is compared with the adapter's stored selection, which is set from catIndex.
   */
  private class CatAdapt extends Rows.Items{public View getView(int i,View v,ViewGroup p){return Rows.textRow(GuideActivity.this,v,Rows.catLabel(getItem(i)),i==selected);}}
  /**
   * The highlight comes from comparing ids with the current channel, so it follows channel rather
   * than the adapter's stored selection.
   */
  private class ChanAdapt extends Rows.Items{public View getView(int i,View v,ViewGroup p){XtreamClient.Item item=getItem(i);boolean on=channel!=null&&item!=null&&channel.id!=null&&channel.id.equals(item.id);return Rows.channelRow(GuideActivity.this,v,item,on);}}
  /**
   * Guide rows are never highlighted, since a tap on any of them plays the current channel.
   */
  private class EpgAdapt extends Rows.Items{public View getView(int i,View v,ViewGroup p){return Rows.textRow(GuideActivity.this,v,Rows.label(getItem(i)),false);}}
}

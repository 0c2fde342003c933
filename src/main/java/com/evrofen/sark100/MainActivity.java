/*
 * Drives a Bluetooth serial measuring device from one screen: the user picks a device, the
 * activity opens an RFCOMM socket and sends a scan command built from the center frequency and
 * division width, and ReadThread feeds the replies through a 64-slot byte ring into parseLines.
 * parseLines splits CR LF lines and switches to data mode on a Start line. It turns each data line
 * into VSWR, R and Z values and chart pixel rows in the DrawChart. On End it marks the lowest VSWR
 * point and either starts the next sweep or resets the button through the main-thread handler.
 * TimerProcess redraws the chart every 10 ms, touch gestures toggle zoom and move the cursor, and
 * both frequency settings are kept in SharedPreferences.
 */
package com.evrofen.sark100;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Fields are shared by the main thread and ReadThread: boolStart and bRun are written from the UI,
 * while front, rear, queue, intH and sweepFlag are changed only inside ReadThread's parsing.
 */
public class MainActivity extends Activity implements View.OnTouchListener {
	
private MyApplication			app;
	private LinearLayout			layout;
	
	private Button                  btnSend,btnConnect,btnQuit;
	
	private TextView tvVSWR,tvR,tvZ,tvCentFreq,tvMHz,tvDiv;
	private EditText metCentFreq,metDivFreq;
	
	private DrawChart                  view;
	/**
	 * Raw screen coordinates of the last touch-down, compared with the touch-up point to find the
	 * swipe direction.
	 */
	private int                     intXDown=0,intYDown=0;
	/**
	 * Screen size in pixels from onCreate; width/2 splits the screen into the VSWR half and the
	 * R/Z half for swipes.
	 */
	private int                    width=0,height=0;
	/**
	 * True while sweeps should repeat; cleared by the send button, by disconnect or by a write
	 * failure, and read by parseLines at each End line.
	 */
	private boolean                 boolStart=false;
	
	/**
	 * Index of the next data point within the current sweep, copied into view.intH after each
	 * line.
	 */
	int intH;
	int ttt=0,sss=0;
	
	/* 更新图形的 Handler */	
	private Handler mHandler;
	
	boolean first=true;
	private String smsg="";
	
	/**
	 * Ring indices: front is the first unparsed byte and rear the next free slot; front equal to
	 * rear means empty, so at most 63 bytes are held.
	 */
	int front=0,rear=0; 
	
	byte queue[]=new byte[128];
	/**
	 * Set to 1 between a Start line and an End line; only then are lines taken as data points.
	 */
	int		sweepFlag=0;
	
	
	
	public String filename="";
	
	
	
	BluetoothDevice _device = null;     	// bluetooth device
	BluetoothSocket _socket = null;      	// bluetooth socket
	boolean _discoveryFinished = false;    	
	/**
	 * volatile because the UI thread sets it and ReadThread polls it in its wait loop.
	 */
	volatile boolean bRun = true;
	/**
	 * A Thread can be started only once, so later connections resume the same ReadThread through
	 * bRun instead.
	 */
	boolean bThread = false;
	private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The well-known Serial Port Profile UUID, so the socket opens the device's serial channel.
	 */
	private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private static final int REQUEST_CONNECT_DEVICE = 1; 
	private OutputStream os;
	
	private static final int COMPLETED = 0;  
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds it, here the main
	 * thread, so ReadThread can change the button through it.
	 */
	private Handler handler = new Handler() {  
		@Override  
		public void handleMessage(Message msg) {  
		
			if (msg.what == COMPLETED) {  
				
				btnSend.setText(getResources().getString(R.string.btStringStart));  
				
			}  
		}  
	};  
	
	private InputStream is;
	
	/**
	 * Checks a typed center frequency in MHz: the sweep must start at or above 1000 kHz and end at
	 * or below 60000 kHz, else the old value is put back with an alert; text that does not parse,
	 * such as an empty field, is ignored.
	 */
	TextWatcher metCentFreqWatcher = new TextWatcher() {
		private int editEnd;
		private int editStart;
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try{
				// Example with a division of 100: 14.27 gives 14270-1020=13250 and
				// 14270+1000=15270, both in range; 0.5 gives 500-1020, below 1000, so the text is
				// restored.
				float floatTmp=Float.valueOf(temp.toString());
				if(floatTmp*1000-view.intDivFreq*10.2f<1000||
						floatTmp*1000+view.intDivFreq*10>60*1000){
					metCentFreq.setText(String.valueOf(view.floatCentFreq));
					
					showAlert("\u8f93\u5165\u9891\u7387\u8d85\u51fa\uff081-60MHz\uff09\uff0c\u8bf7\u4fee\u6539\uff01");
				}else{
					view.floatCentFreq=floatTmp;
				}
			}catch(Exception e){
				System.out.println("cent  fail");
			}
		}
	};
	
	/**
	 * Same range test as the center watcher, but for a new division width with the current center
	 * kept.
	 */
	TextWatcher metDivFreqWatcher = new TextWatcher() {
		private int editEnd;
		private int editStart;
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try{
				int intTmp=Integer.parseInt(temp.toString());
				if(view.floatCentFreq*1000-intTmp*10.2f<1000||
						view.floatCentFreq*1000+intTmp*10>60*1000){
					metDivFreq.setText(String.valueOf(view.intDivFreq));
					
					showAlert("\u8f93\u5165\u9891\u7387\u8d85\u51fa\uff081-60MHz\uff09\uff0c\u8bf7\u4fee\u6539\uff01");
				}else{
					view.intDivFreq=intTmp;
				}
			}catch(Exception e){
				System.out.println("DIV fail");
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		app = (MyApplication) getApplication();
		
		
		
		/*
		 * 初始化控件
		 */
		btnSend  = this.findViewById(R.id.Button02);
		btnConnect=this.findViewById(R.id.Button03);
		tvVSWR=this.findViewById(R.id.tvVSWR);
		 tvR=this.findViewById(R.id.tvR);
		 tvZ=this.findViewById(R.id.tvZ);
		 tvCentFreq=this.findViewById(R.id.tvCentFreq);
		 tvMHz=this.findViewById(R.id.tvMHz);
		 tvDiv=this.findViewById(R.id.tvDiv);
		 metCentFreq=this.findViewById(R.id.etCentFreq);
		 metDivFreq=this.findViewById(R.id.etDivFreq);
		btnQuit=this.findViewById(R.id.Button06);
		
		TextView tvTaobao=this.findViewById(R.id.tvTaobao);
		/*
		 *  获取屏幕尺寸
		 */
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;  // 屏幕宽度（像素）
		height = metric.heightPixels;  // 屏幕高度（像素）
		float density  = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240）
		Log.d("ScreenInfo", "width height density densityDpi"+width+" || "+height+" || "+density+" || "+densityDpi+" || ");
		System.out.println("width height density densityDpi"+width+" || "+height+" || "+density+" || "+densityDpi+" || ");
		
		  
		// init must run here: it creates view, which every following step of onCreate
		// dereferences.
		init();  //创建View，画图等等
		
		// Every point starts at the chart's bottom row, so the curves lie flat until a sweep fills
		// them.
		for(int i=0;i<101;i++){
			view.intSWR[i]=view.CHARTH+view.OFFSET_TOP;
			view.intR[i]=view.CHARTH+view.OFFSET_TOP;
			view.intZ[i]=view.CHARTH+view.OFFSET_TOP;
		}
			// Sizes are laid out for an 800x480 design and scaled by the smaller of the two
			// ratios; for 1280x720 the ratios are 1.6 and 1.5, so the height branch sets
			// floatScale to 1.5 and control heights to 46*1.5*1.1=75 px.
			view.floatScale=width/800f;
			view.floatHeightScale=height/480f;
			
			//按宽度缩放
			if(view.floatScale<view.floatHeightScale){
				btnSend.getLayoutParams().height=(int) (46*view.floatScale*1.3f);
			 	metCentFreq.getLayoutParams().height=(int) (46*view.floatScale*1.3f);
			 	metDivFreq.getLayoutParams().height=(int) (46*view.floatScale*1.3f);
			 	btnQuit.getLayoutParams().height=(int) (46*view.floatScale*1.3f);
			    btnConnect.getLayoutParams().height=(int) (46*view.floatScale*1.3f);
			}else{//按高度缩放
				view.floatScale=view.floatHeightScale;
				btnSend.getLayoutParams().height=(int) (46*view.floatHeightScale*1.1f);
			 	metCentFreq.getLayoutParams().height=(int) (46*view.floatHeightScale*1.1f);
			 	metDivFreq.getLayoutParams().height=(int) (46*view.floatHeightScale*1.1f);
			 	btnQuit.getLayoutParams().height=(int) (46*view.floatHeightScale*1.1f);
			    btnConnect.getLayoutParams().height=(int) (46*view.floatHeightScale*1.1f);
			    tvTaobao.getLayoutParams().height=0;
				
			}
		 btnSend.getLayoutParams().width=(int) (80*view.floatScale*1.5f);
		 // setTextSize takes scaled pixels, so dividing the pixel size by density turns it back
		 // into sp; at scale 1.5 and density 2 this gives 14*1.5*1.5/2 = 15.75.
		 btnSend.setTextSize(14*view.floatScale*1.5f/density);
		 
		 tvVSWR.getLayoutParams().width=(int) (39*view.floatScale*1.5f);
		 tvVSWR.getLayoutParams().height=(int) (19*view.floatScale*1.5f);
		 tvVSWR.setTextSize(14*view.floatScale*1.5f/density);
		 
		 tvR.getLayoutParams().width=(int) (9*view.floatScale*1.5f);
		 tvR.getLayoutParams().height=(int) (19*view.floatScale*1.5f);
		 tvR.setTextSize(14*view.floatScale*1.5f/density);
		 tvZ.getLayoutParams().width=(int) (9*view.floatScale*1.5f);
		 tvZ.getLayoutParams().height=(int) (19*view.floatScale*1.5f);
		 tvZ.setTextSize(14*view.floatScale*1.5f/density);
		 
		 tvCentFreq.getLayoutParams().width=(int) (62*view.floatScale*1.5f);
		 tvCentFreq.getLayoutParams().height=(int) (19*view.floatScale*1.5f);
		 tvCentFreq.setTextSize(14*view.floatScale*1.5f/density);
		 
		 tvMHz.getLayoutParams().width=(int) (32*view.floatScale*1.5f);
		 tvMHz.getLayoutParams().height=(int) (19*view.floatScale*1.5f);
		 tvMHz.setTextSize(14*view.floatScale*1.5f/density);
		 
		 tvDiv.getLayoutParams().width=(int) (55*view.floatScale*1.5f);
		 tvDiv.getLayoutParams().height=(int) (19*view.floatScale*1.5f);
		 tvDiv.setTextSize(14*view.floatScale*1.5f/density);
		 
		 metCentFreq.getLayoutParams().width=(int) (65*view.floatScale*1.5f);
		 metCentFreq.setTextSize(14*view.floatScale*1.5f/density);
		 metDivFreq.getLayoutParams().width=(int) (56*view.floatScale*1.5f);
		 metDivFreq.setTextSize(14*view.floatScale*1.5f/density);
		 
		 btnConnect.getLayoutParams().width=(int) (75*view.floatScale*1.5f);
		 btnConnect.setTextSize(14*view.floatScale*1.5f/density);
		 
		 
		 btnQuit.getLayoutParams().width=(int) (55*view.floatScale*1.5f);
		 btnQuit.setTextSize(14*view.floatScale*1.5f/density);
		 tvTaobao.setTextSize(13*view.floatScale*1.5f/density);
		 
		 
		 System.out.println("width====="+width);
		 
		 layout = findViewById(R.id.root);
		 
		 // 注册 Touch 响应
		 
		layout.setOnTouchListener(this);
		
		
	//	 获取一个存放数据的SharedPreferences对象
		 SharedPreferences sharedata = getSharedPreferences("list", Context.MODE_PRIVATE);
		// Defaults of 100 and 14.27 MHz apply until onPause or the quit button first stores
		// values.
		view.intDivFreq=sharedata.getInt("intDivFreq", 100);
		//取出中心频率
		view.floatCentFreq=sharedata.getFloat("floatCentFreq", 14.27f); 
		
		metCentFreq.setText(String.valueOf(view.floatCentFreq));
		metDivFreq.setText(String.valueOf(view.intDivFreq));
		
		// Same range test as in metCentFreqWatcher, run when the keyboard's Done action is
		// pressed; returning false lets the editor's default Done handling follow.
		metCentFreq.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		           
		    	  // 判断actionId 是否为回车结束键
		           if (actionId == EditorInfo.IME_ACTION_DONE) { 
		        	
		               try{
		            	   float floatTmp=Float.valueOf(metCentFreq.getText()
								 .toString());
		   				if(floatTmp*1000-view.intDivFreq*10.2f<1000||
		   						floatTmp*1000+view.intDivFreq*10>60*1000){
		   					metCentFreq.setText(String.valueOf(view.floatCentFreq));
		   					
		   					showAlert(getResources().getString(R.string.stringFreqRangAlert));
		   				}else{
		   					view.floatCentFreq=floatTmp;
		   				}
					  }catch(Exception e){
						  System.out.println("cent  fail");
					  } 
		           }
		                   
					return false;
		       }
		});
		
		// Division counterpart of the listener above, with the center frequency held fixed.
		metDivFreq.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		           
		           // 判断actionId 是否为回车结束键
		           if (actionId == EditorInfo.IME_ACTION_DONE) {
		               // 用户点击了回车结束键要做的操作
		        	   
		        	   try{
		        		   
		        		   int intTmp=Integer.parseInt(metDivFreq.getText()
		   						.toString());
		   				if(view.floatCentFreq*1000-intTmp*10.2f<1000||
		   						view.floatCentFreq*1000+intTmp*10>60*1000){
		   					metDivFreq.setText( String.valueOf(view.intDivFreq));
		   					
		   					showAlert(getResources().getString(R.string.stringFreqRangAlert));
		   				}else{  
		   					view.intDivFreq=intTmp;
		   				}
		               
						}catch(Exception e){
							  System.out.println("DIV fail");
						  }
		               
		           }
		           return false;
		       }
		});
		
		
		// If there is no  Bluetooth device in android
		if(_bluetooth == null){
			Toast.makeText(this, getString(R.string.Bluetooth), Toast.LENGTH_LONG).show();
		}else {
			//  If the  Bluetooth is closed,turn on Bluetooth
			Thread workThread = new Thread() {                     
				public void run() {
					if(_bluetooth.isEnabled() == false){
						_bluetooth.enable(); 
					}
				}
			};
			workThread.start();
		}
		
		
		
	}
	
	
	/**
	 * Returning true claims the gesture, so the layout keeps receiving MOVE and UP after DOWN.
	 */
	public boolean onTouch(View v, MotionEvent event){
		
		switch(event.getAction()){
		
		case MotionEvent.ACTION_DOWN:
			intXDown=(int)  event.getRawX();
			intYDown=(int)  event.getRawY();
			
			break;
			
		case MotionEvent.ACTION_UP:
			int ux=(int) event.getRawX();
			int uy=(int) event.getRawY();
			int xsize,ysize;
			if(intXDown>ux) xsize=intXDown-ux;
			else xsize=ux-intXDown;
			if(intYDown>uy) ysize=intYDown-uy;
			else ysize=uy- intYDown;
			
			// Only a mostly vertical swipe counts: upward sets the zoom flag and downward clears
			// it, on the left half for VSWR and on the right half for R and Z; parseLines applies
			// the flags to the data lines it scales afterwards.
			if(ysize>xsize){  //上下
				view.intDelay=0;    //开始还原
				if(ux<width/2){  //左边
					if(intYDown>uy){ //向上滑动
						view.boolVSWRSize=true;
					}else{
						view.boolVSWRSize=false;
					}
						
				}else{  //右边
					if(intYDown>uy){ //向上滑动
						view.boolRSize=true;
					}else{
						view.boolRSize=false;
					}
					
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			
			
			int dx=(int) event.getRawX();
			int dy=(int) event.getRawY();
			System.out.println("dx=" +dx+"   dy="+dy );
			System.out.println("width=" +width+"   heighe="+height );
			// The chart is taken to begin 46 design pixels below OFFSET_TOP; inside it, x picks a
			// point index at 7.4 design pixels per point, so at scale 1.0 a finger 74 px right of
			// OFFSET_LEFT selects point 10.
			if(dy<(view.OFFSET_TOP+46+view.CHARTH)*view.floatScale&&dy>(view.OFFSET_TOP+46)*view.floatScale&&dx<(view.OFFSET_LEFT+view.CHARTW)*view.floatScale
					&& dx>(view.OFFSET_LEFT)*view.floatScale){
				view.intMoveH=(int)((dx-view.OFFSET_LEFT*view.floatScale)/(7.4f*view.floatScale));
				view.intDelay=150;
			}
			
			break;
			
		}

		
		return true;
	}
	
	/**
	 * With no socket it opens the device list; with one it toggles sweeping. Stopping only changes
	 * the text: the sweep in progress runs to its End line, where parseLines sees boolStart false
	 * and resets the button.
	 */
	public void onSendButtonClicked(View v) {   
		if(_bluetooth == null || _bluetooth.isEnabled() == false){  
			return;
		}
		
		// The do/while(false) only gives break a block to leave.
		do {
			if(_socket == null){  
				Intent serverIntent = new Intent(this, DeviceListActivity.class); // 选择蓝牙设备
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				view.intH=0;
				break;
			}else {
				view.minVswrFlag=false;
				if(boolStart==false){
					boolStart=true;
					view.minVswrFlag=false;
					view.intH=0;
					btnSend.setText(getString(R.string.btStringStop));
					sendMessage();
				}else{
					boolStart=false;
					btnSend.setText(getString(R.string.btStringStopping));
				}
			}
				
		}while(false);
	}

/**
 * Runs on the main thread for the first sweep and on ReadThread for each repeat.
 */
public void sendMessage(){
	  
	  try {
		  os = _socket.getOutputStream();  // 蓝牙连接输出流
	
	  // Frequencies are computed in kHz and written in Hz by appending 000: center 14.27 and
	  // division 100 give "scan 13250000 15270000 20000", a span of 2020 kHz in 101 steps of 20
	  // kHz.
	  String sendMsg="scan " + 
		  String.valueOf((int)(view.floatCentFreq*1000-view.intDivFreq*10-view.intDivFreq/5))+"000 "+
		  String.valueOf((int)(view.floatCentFreq*1000+view.intDivFreq*10))+"000 "+ 
		  view.intDivFreq*200+"\n";
	  System.out.println(sendMsg);
	  byte[] bos=sendMsg.getBytes();
	  	  
	  // 把 \n 换成 \r\n
	  int n=0;
	  // The first pass counts LF bytes so the new array is sized exactly; the second pass writes
	  // CR before each LF, so the command ends in CR LF.
	  for(int i=0;i<bos.length;i++){
		  if(bos[i]==10){
		  	n++;
		  	}
	  	}
	  byte bos_new[]=new byte[bos.length+n];
	  n=0;
	  for(int i=0;i<bos.length;i++){
		  if(bos[i]==10){
		  	  bos_new[n]=13;
		  	  n++;
		  	  bos_new[n]=10;
		  	}else
		  bos_new[n]=bos[i];
		  n++;
	  	}
	  os.write(bos_new);
	  
	  } catch (IOException e) { 
		  // The link is gone: the sweep ends and the button reads Start again.
		  boolStart=false;
		  notifyCompleted();
	  }
}
	
/**
 * Posts to the main-thread handler so a caller on ReadThread can reset the send button without
 * touching views itself.
 */
public void notifyCompleted() { 
	
    //...在图形界面完成后发送消息给handler  
    Message msg = new Message();  
    msg.what = COMPLETED;  
    handler.sendMessage(msg);  
}  

/**
 * Shows a one-button dialog; the button only dismisses it.
 */
public void showAlert(String msg){
	
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialoginterface,
		int i)
{
	
}}).show();
}



/**
 * Handles the device chosen in DeviceListActivity: it builds an RFCOMM socket to that address,
 * connects on the calling thread, takes the input stream and starts or resumes ReadThread. A
 * failed connect closes the socket and sets it to null, so the next button press opens the list
 * again.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		 switch (requestCode) {
		 case REQUEST_CONNECT_DEVICE:
			 
			 if(resultCode == Activity.RESULT_OK){
				 Bundle bundle = data.getExtras();
				 String address = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				 _device = _bluetooth.getRemoteDevice(address);
				 try {
						_socket = _device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
					} catch (IOException e) {
						Toast.makeText(this, getString(R.string.toast_connected_fail), Toast.LENGTH_SHORT).show();
						break;
					}
				 try {
					 _socket.connect();
					 Toast.makeText(this, getString(R.string.toast_connected_to) + " " + _device.getName() + " " + getString(R.string.toast_ok), Toast.LENGTH_SHORT).show();
					 btnConnect.setText(getString(R.string.btStringDisconnect));
				 } catch (IOException e) {
					try {
						Toast.makeText(this, getString(R.string.toast_connected_fail), Toast.LENGTH_SHORT).show();
						_socket.close();
						_socket = null;
					} catch (IOException ee) {
						Toast.makeText(this, getString(R.string.toast_connected_fail), Toast.LENGTH_SHORT).show();
					} 
					break;
				}
				 
				 try {
					 is = _socket.getInputStream(); // Get InputStream of Bluetooth
				 } catch (IOException e) {
					 break;
				 }
				
				// On the first connection the thread is started; afterwards setting bRun releases
				// it from its wait loop to read the new stream.
				if(bThread == false){
					ReadThread.start();
					bThread=true;
				}
				else{
					bRun = true;
				}
			}
			break;
		 default:break;
		 }
	}

/**
 * Reads only when bytes are available; when none are and bRun is true, the loop checks available
 * again at once.
 */
Thread ReadThread=new Thread(){
	
	@Override
	public void run() {
		byte[] buffer = new byte[128];
		
		int bytes;   
		bRun = true;
		 //Keep reading the messages while connection 
		while(true){
		
			try {
				// Each read takes no more than the ring has free and is parsed at once, so no unread
				// line is overwritten; a line split across reads waits in the ring for its CR LF.
				if( is.available() != 0 ){
					do{
						 // Example: front 10 and rear 50 hold 40 bytes, so at most 63-40=23 are
						 // read.
						 bytes = is.read(buffer, 0, 63-(rear+64-front)%64);
						 for(int i=0;i<bytes;i++){
							 queue[rear]=buffer[i];
							 // Indexes wrap at 64, so only queue[0..63] are used and parseLines must
							 // wrap with the same modulus.
							 rear=(rear+1)%64;
						 }
						 parseLines();	
					}while(is.available()!=0);
					continue;
				}
			}
			catch (IOException e) {
			}
			// Waits here while bRun is false, until a new connection sets it back to true. It
			// follows the catch, as a closed stream throws above; destroy ends the thread here.
			while( bRun == false){  //暂停  等待
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
		}	
	}
};




@Override
public void onDestroy() {
super.onDestroy();
	
// The redraw and the read thread end with the activity.
mHandler.removeCallbacksAndMessages(null);
bRun = false;
ReadThread.interrupt();
if(_socket!=null){
	try {
		_socket.close();
	} catch (IOException e) {}
}
}

/**
 * With no socket it opens the device list like the send button; otherwise it closes the stream and
 * socket and returns both buttons to their idle text.
 */
public void onConnectButtonClicked(View v){
  if(_bluetooth == null || _bluetooth.isEnabled() == false){
   return;
  }
  
	  if(_socket==null){
		   Intent serverIntent = new Intent(this, DeviceListActivity.class); // 选择蓝牙设备
		   startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	  }
	  else {
  		   // disconnect
		  try {
			  is.close();
			  _socket.close();
			  _socket = null;
			  // bRun false parks ReadThread in its wait loop until the next connection.
			  bRun = false;
			  // A running sweep ends with the link.
			  boolStart = false;
			  btnSend.setText(getString(R.string.btStringStart));
			  btnConnect.setText(getString(R.string.btStringConnect));
		  } catch (IOException e) {}
   }
  }


/**
 * Saves both settings before finishing; each commit writes synchronously.
 */
public void onQuitButtonClicked(View v) {   
	
	SharedPreferences sharedata = getSharedPreferences("list", Context.MODE_PRIVATE);
	SharedPreferences.Editor  editor= sharedata.edit();
	editor.putFloat("floatCentFreq", view.floatCentFreq).commit();
	editor.putInt("intDivFreq",view.intDivFreq).commit();
	
	finish();
	
}

/**
 * Runs on ReadThread after each read. Each pass of the outer loop collects bytes from front into s
 * until a CR whose LF is already read, moves front past the pair and handles s as one line. If the
 * ring holds no full line, k ends at the byte count, (front+k)%64 equals rear and the loop stops
 * with front unmoved.
 */
public void parseLines(){
	int k=0,l=0;
	String s="";
	while(true){
		if((front+k)%64==rear)break;
		else{
			for(k=0;k<(rear+64-front)%64;k++){
				// The LF must be read already: the slot at rear holds an old byte.
				if(queue[(front+k)%64]==0x0d&&(front+k+1)%64!=rear&&
						queue[(front+k+1)%64]==0x0a){ 
					front=(front+k+2)%64;
					k=0;
					l=1;
						break;
				}else{
					s+=(char)queue[(front+k)%64];
					// A line over 20 characters without CR LF empties the whole ring, dropping its
					// bytes; front=rear=0 also stops the outer loop.
					if(s.length()>20){
						k=0;
						front=0;
						rear=0;
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!");
						break;
					}
				}
			}
			
		}
		
		if(l==1){
		l=0;
		// Empty and very short lines are skipped.
		if(s.length()>2){
			if(s.indexOf("End")==0){
				sweepFlag=0;
			System.out.println("END---------------------");
				s="";
				intH=0;
				view.intH=intH;
				// Starts above the VSWR clamp of 6, so any value in the clamped 1 to 6 range wins;
				// minIntH ends on the first lowest of the 101 points.
				float minMyCanvasVSWR=12;
				for(int i=0;i<101;i++){
					if(minMyCanvasVSWR>view.floatSWRResult[i]){
						minMyCanvasVSWR=view.floatSWRResult[i];
						view.minIntH=i;
					}
				}
				view.minVswrFlag=true;
				// While running, the next sweep starts at once; otherwise notifyCompleted resets the button
				// text through the main-thread handler, because this runs on ReadThread.
				if(boolStart==true){
					sendMessage();
				}else{
					notifyCompleted();
				}
			}
			// Fields are comma-separated: 0 is VSWR, 1 is R and 3 is Z; field 2 is not read. Each
			// field has its own try, so a bad field leaves that point's previous pixel value while
			// the others still update.
			if(sweepFlag==1) {
				if(s.length()>6){
					String s1[]=s.split(",");
					float tmp;
					int intTmp;
					try{
						tmp=Float.valueOf(s1[0]);	
						// VSWR is clamped to 1..6; zoomed, values up to 2 fill CHARTH, so 1.5 sits
						// half way up; unzoomed, each unit is 74 px, so 6 is 370 px above the
						// bottom.
						if(tmp>6)tmp=6;
						if(tmp<1)tmp=1;
					view.floatSWRResult[intH]=tmp;
					
					if(view.boolVSWRSize){
						if(tmp>2)tmp=2;
					tmp=view.CHARTH+view.OFFSET_TOP-((tmp-1))*view.CHARTH;
						
					}else{
						tmp=view.CHARTH+view.OFFSET_TOP-((tmp-1))*74;
					}
					intTmp=(int)tmp;
					view.intSWR[intH]=intTmp;
					
					}catch(Exception e){
							System.out.println("0 fail");
						}
						
					try{
						intTmp=Integer.parseInt(s1[1]);
						// The raw value is stored before clamping. Zoomed, 0..100 maps at 3.7 px
						// each to 370 px; unzoomed, 0..225 maps at 1.48 px (225 gives 333 px) and
						// 225..325 at 0.37 px, so 325 gives 333+37=370 px.
						view.intRResult[intH]=intTmp;
						if(intTmp>325)intTmp=325;
						if(view.boolRSize){
							if(intTmp>100)intTmp=100;
							intTmp= view.CHARTH+view.OFFSET_TOP-(int)(intTmp*3.7f);	
						}else{
							if(intTmp>225)
							{
								tmp=(intTmp-225)*0.37f;	
								intTmp=view.CHARTH+view.OFFSET_TOP-333-(int)(tmp);
							}else{
								tmp=intTmp*1.48f;	
								intTmp=view.CHARTH+view.OFFSET_TOP-(int)(tmp);
								
							}
						}
						
						view.intR[intH]=intTmp;
						}catch(Exception e){
							System.out.println("1 fail");
						}
						
					try{
				// Z uses the same mapping as R, and the same boolRSize flag.
				intTmp=Integer.parseInt(s1[3]);
				view.intZResult[intH]=intTmp;
				if(intTmp>325)intTmp=325;
				if(view.boolRSize){
					if(intTmp>100)intTmp=100;
					intTmp= view.CHARTH+view.OFFSET_TOP-(int)(intTmp*3.7f);	
				}else{
					if(intTmp>225)
					{
						tmp=(intTmp-225)*0.37f;	
						intTmp=view.CHARTH+view.OFFSET_TOP-333-(int)(tmp);
					}else{
						tmp=intTmp*1.48f;	
						intTmp=view.CHARTH+view.OFFSET_TOP-(int)(tmp);
						
					}
				}
				view.intZ[intH]=intTmp;
				}catch(Exception e){
					System.out.println("3 fail");
				}
					
					// The index goes back to 0 once it passes 101; the End line also resets it.
					intH=intH+1;
					view.intH=intH;
					if(intH>101){
						intH=0;
						view.intH=intH;
					}
				}
				s="";
				}
			// The Start line turns on data parsing for the lines after it; it is not itself a data
			// point, since sweepFlag is still 0 when it is tested above.
			if(s.indexOf("Start")==0){   //收到 Start 后开始接收数据
				sweepFlag=1;
			}
		   }
		}
		// s is cleared after every pass, and bytes of an incomplete line stay in the ring, so they
		// are read again on the next call.
		s="";
	}
}







/**
 * Adds the chart to the root layout and starts the redraw loop on the main-thread handler.
 */
private void init(){  //创建View，画图等等
		
		
		LinearLayout layout = findViewById(R.id.root);
		
		
		
		view = new DrawChart(this);
		
		view.invalidate();
		layout.addView(view);
		mHandler = new Handler();
		
		mHandler.post(new TimerProcess());  //定时重画
		
	}

/**
 * Saves the same two settings as the quit button, so they survive leaving the screen by any route.
 */
@Override

protected void onPause() {
	
	SharedPreferences sharedata = getSharedPreferences("list", Context.MODE_PRIVATE);

	SharedPreferences.Editor  editor= sharedata.edit();
	editor.putFloat("floatCentFreq", view.floatCentFreq).commit();
	editor.putInt("intDivFreq",view.intDivFreq).commit();
	super.onPause();
}
	
/**
 * Posts COMPLETED the same way notifyCompleted does.
 */
private class WorkThread extends Thread { //用不到了
	
	public void run() { 
    
      //...在图形界面完成后发送消息给handler  
      Message msg = new Message();  
      msg.what = COMPLETED;  
      handler.sendMessage(msg);  

	}
}

/**
 * Redraws the chart and reposts itself every 10 ms; onDestroy's removeCallbacksAndMessages(null)
 * ends the chain.
 */
private class TimerProcess implements Runnable {
	 public void run() {
		 
		 
		 view.invalidate(); //画图
	     
		 mHandler.postDelayed(this, 10);  //延迟 10ms
	 }
	}


}

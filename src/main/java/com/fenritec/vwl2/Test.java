/*
 * Runs one test question for a chapter and volume, loaded through app.dbHelper, inside a parent
 * TabGroupActivitiy. Question types starting with "Cloze" load a local HTML asset page into a
 * WebView. Every other type lists its rows through MyAdapter. The page reports the user's entries
 * by navigating to URLs. clozeView2's client parses those into answerStrings' companions
 * givenAnswerStrings and givenAnswers. The "weiter" button must be pressed twice: first doCheck
 * sets isChecked, grades the question and saves it, then gotoNextQuestion picks the next screen
 * and swaps it into the tab group. isChecked, question and the three answer lists are the state
 * shared by the click handlers, the WebView clients and the adapter.
 */
package com.fenritec.vwl2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test extends Activity {

	/**
	 * Flips between the test content and the enlarged image; the zoom signals call showNext and a
	 * tap on bigImage calls showPrevious to return.
	 */
	private ViewAnimator viewAnimator; 

	public MyAdapter adapter; 
	/**
	 * The tag is taken from TestsOverview's class name, so this activity's log lines appear under
	 * that tag.
	 */
	private static final String TAG = TestsOverview.class.getSimpleName();

	private ListView listView;

	private int chapter;
	private int volume;
	/**
	 * Loaded once in onCreate; list clicks change its answers' givenAnswer flags, and doCheck sets
	 * answeredcorrectly before calling save().
	 */
	private Question question;

	/**
	 * Points at the WebView that currently shows the cloze. It starts as clozeView2 and is
	 * switched to clozeView1 when checking, so page loads and the resize callbacks of clozeView2's
	 * client act on whichever is current.
	 */
	private WebView clozeView;
	private WebView clozeView1;
	private WebView clozeView2;
	private ScrollView clozeScrollView;

	private GlossarApp app;

	private View viewToLoad;

	/**
	 * False until doCheck; while false, list taps change the selection and the button's next press
	 * checks; once true, taps are ignored and the next press advances.
	 */
	private Boolean isChecked;

	/**
	 * All three lists are indexed by gap, in the order the {x} placeholders appear in the question
	 * text; each answerStrings entry holds that gap's accepted answers joined with "___".
	 */
	private ArrayList<String> answerStrings;
	private ArrayList<String> givenAnswerStrings;
	private ArrayList<Boolean> givenAnswers;

	/**
	 * Holds the longest answer length while the URL is built, but is then set to 10; doCheck uses
	 * it as the number of underscores shown for an empty gap.
	 */
	private int fieldLenght;

	private ImageButton bigImage;

	/**
	 * Marker sent to the HTML pages: two copies on each side bracket a gap's content, and one copy
	 * wraps the whole question string.
	 */
	private static final String BORDER = "bORDER";

	@Override
	public void onBackPressed() {
		// back navigation is disabled while a test is running
	}
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		// Inflates with the parent activity's context, so this activity must run inside a parent;
		// gotoNextQuestion also casts getParent() to TabGroupActivitiy.
		viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.activity_test, null);

		setContentView(viewToLoad); 

		clozeView1 = (WebView) viewToLoad.findViewById(R.id.clozeWebview);
		clozeView2 = (WebView) viewToLoad.findViewById(R.id.clozeWebview2);
		// clozeView2 is the answering view; clozeView1 sits in the hidden scroll view until the
		// check shows it.
		clozeView = clozeView2;
        clozeScrollView = (ScrollView) viewToLoad.findViewById(R.id.clozeScrollView);
        clozeScrollView.setVisibility(View.GONE);
		listView = (ListView) viewToLoad.findViewById(R.id.TestListView);
        listView.setVisibility(View.GONE);
		

		isChecked = false;

		app = (GlossarApp) getApplication();

		viewAnimator = (ViewAnimator) viewToLoad.findViewById(R.id.InfoViewAnimator);
		viewAnimator.setOutAnimation(app, R.animator.shrink_to_middle);
		viewAnimator.setInAnimation(app, R.animator.grow_from_middle);
		bigImage = (ImageButton) viewToLoad.findViewById(R.id.bigImage);
		bigImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewAnimator.showPrevious();
			}
		});


		chapter = this.getIntent().getIntExtra("chapter", 0);
		volume = this.getIntent().getIntExtra("volume", 0); 

		// The header numbers the current question as solved plus one, e.g. 4 solved of 20 gives
		// "Frage 5 von 20".
		question = app.dbHelper.getNextQuestion(chapter, volume);

		TextView headerTextView = (TextView) findViewById(R.id.header);
		headerTextView.setText("Frage " + (question.solvedQuestionsInChapter + 1) + " von " + question.allQuestionsInChapter);

		viewToLoad.findViewById(R.id.weiter).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v){
				// The first press runs the check and the second advances. Before doCheck, the
				// current view is swapped to clozeView1 and the scroll view is shown, so the
				// checker page loads into clozeView1 while clozeView2 is hidden. This runs for
				// every question type.
				if(isChecked) {
					
					gotoNextQuestion();
				} else {
                    clozeView = clozeView1;
					clozeScrollView.setVisibility(View.VISIBLE);
					clozeView2.setVisibility(View.GONE);
					doCheck();
				}
			} 
		});

		// Covers both "Cloze" and "Cloze2" types; the list view is taken out of the layout rather
		// than hidden.
		if(this.question.type.startsWith("Cloze")) {
			((ViewManager) listView.getParent()).removeView(listView);

			TextView titleTextView = (TextView) viewToLoad.findViewById(R.id.title);
            titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(Html.fromHtml(this.question.title));


			clozeView1.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("MyApplication", cm.message() + " -- From line "
							+ cm.lineNumber() + " of "
							+ cm.sourceId() );
					return true;
				}
			});
			WebSettings webSettings = clozeView1.getSettings();
			// JavaScript is needed because the asset pages talk to this activity by navigating to
			// URLs that shouldOverrideUrlLoading intercepts.
			webSettings.setJavaScriptEnabled(true);


			clozeView2.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("MyApplication", cm.message() + " -- From line "
							+ cm.lineNumber() + " of "
							+ cm.sourceId() );
					return true;
				}
			});
			WebSettings webSettings2 = clozeView2.getSettings();
			webSettings2.setJavaScriptEnabled(true);

			clozeView1.setWebViewClient(new WebViewClient(){

				public void onPageFinished(WebView view, String url) {
					Log.d(TAG, "onPageFinished");

					super.onPageFinished(view, url);   
				}
				// URL keywords act as signals: "OffsetHeight" sets the view to wrap its content,
				// "Finished" sets it to fill its parent, and "ZoomImage" shows the enlarged image.
				// Returning true for every URL keeps the WebView from navigating, so the loaded
				// page stays in place. This view shows only the checked result, so it parses no
				// answers.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG, "-shouldOverrideUrlLoading---> "+url);
					if(url.contains("OffsetHeight")) {
						// The callback runs on the UI thread, so this Handler posts the resize to
						// the main looper 300 ms later.
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								ViewGroup.LayoutParams vglp = clozeView1.getLayoutParams();
								
								vglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								clozeView1.setLayoutParams(vglp);
							} 
						}, 300);
					} else if(url.contains("Finished")) {
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								ViewGroup.LayoutParams vglp = clozeView1.getLayoutParams();
								vglp.height = ViewGroup.LayoutParams.MATCH_PARENT;
								clozeView1.setLayoutParams(vglp);
							} 
						}, 300);

					} else if(url.contains("ZoomImage")) {
						viewAnimator.showNext();
					}

					return true;
				} 
			});

			clozeView2.setWebViewClient(new WebViewClient(){

				public void onPageFinished(WebView view, String url) {
					Log.d(TAG, "onPageFinished");

					super.onPageFinished(view, url);   
				}
				// Same signals as clozeView1's client, but resizes whichever view clozeView
				// currently names. Any other URL is treated as a report of the entries typed so
				// far.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG, "-shouldOverrideUrlLoading---> "+url);
					if(url.contains("OffsetHeight")) {
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								ViewGroup.LayoutParams vglp = clozeView.getLayoutParams();
								vglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								clozeView.setLayoutParams(vglp);
							} 
						}, 300);

					} else if(url.contains("Finished")) {
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								ViewGroup.LayoutParams vglp = clozeView.getLayoutParams();
								vglp.height = ViewGroup.LayoutParams.MATCH_PARENT;
								clozeView.setLayoutParams(vglp);
							} 
						}, 300);

					} else if(url.contains("ZoomImage")) {
						viewAnimator.showNext();
					} else {
						// the query string carries the current entries as index=answer pairs
						Pattern p = Pattern.compile("\\?.*$");
						Matcher m = p.matcher(url);
						// The page must put a '?' in every URL it sends here, because group()
						// needs a successful match.
						m.find();

						Log.d(TAG, "=====>> "+m.group());

						// substring(1) drops the '?', and the split yields one "index=value" entry
						// per gap, e.g. "?0=abc&1=x___" gives "0=abc" and "1=x___".
						String[] queryEntries = m.group().substring(1).split("&");

						for (String elem: queryEntries){
							Log.d(TAG, "==  ===>> "+elem);
							if(!elem.equalsIgnoreCase("")) {
								// A trailing "___" separator is stripped, so "1=x___" becomes
								// "1=x".
								if(elem.endsWith("___")) {
									elem = elem.substring(0, elem.length() - 3);
								}
								Log.d(TAG, "==  ===>> "+elem);
								// For "2=", split drops the trailing empty string and returns only
								// "2", so the pair is padded to an empty value, meaning an empty
								// gap.
								String[] keyValue = elem.split("=");
								if(keyValue.length == 1) {
									keyValue = new String[]{keyValue[0], ""};
								}

								Log.d(TAG, "=====>> keyValue: "+ Arrays.toString(keyValue));
								// Each list grows by at most one slot per entry, so indices must
								// arrive without gaps from 0 upward. With size 2 and key 2, a null
								// is added and set(2, ...) fits.
								if(givenAnswers.size()-1 < Integer.parseInt(keyValue[0])) {
									givenAnswers.add(null);
								}

								Log.d(TAG, "TESTTEST : "+answerStrings.get(Integer.parseInt(keyValue[0]))+ " - "+ URLDecoder.decode(keyValue[1]));
								// The verdict starts false and turns true if the decoded value
								// equals, case-sensitively, one of the gap's "___"-separated
								// accepted answers. givenAnswers only feeds doCheck's emptiness
								// test; the grade there is recomputed from givenAnswerStrings.
								givenAnswers.set(Integer.parseInt(keyValue[0]), false);

								for (String truthTest: answerStrings.get(Integer.parseInt(keyValue[0])).split("___")) {
									Log.d(TAG, "TESTTEST : "+truthTest+ " - "+ URLDecoder.decode(keyValue[1]));
									if(truthTest.equals(URLDecoder.decode(keyValue[1]))) {
										givenAnswers.set(Integer.parseInt(keyValue[0]), true);
									}
								}

								if(givenAnswerStrings.size()-1 < Integer.parseInt(keyValue[0])) {
									givenAnswerStrings.add(null);
								}

								// Stores the decoded text; a value holding several parts joined by
								// "___" is graded part by part in doCheck.
								givenAnswerStrings.set(Integer.parseInt(keyValue[0]), URLDecoder.decode(keyValue[1]));
							}
						}

						Log.d(TAG, "=====>> givenAnswers: "+ Arrays.toString(givenAnswers.toArray()));
						Log.d(TAG, "=====>> givenAnswerStrings: "+ Arrays.toString(givenAnswerStrings.toArray()));


					}
					return true;
				} 
			});


			
			// Keeps the low 24 bits (RGB) of the colour resource as six hex digits and drops the
			// '#', which would otherwise start a URL fragment. For example, 0xFF336699 gives
			// "336699".
			String color = String.format("#%06X", 0xFFFFFF & getResources().getInteger(R.color.background_color)).substring(1);
			
			Log.d(TAG, "question: "+this.question.question);
			fieldLenght = 0;
			// Each {x} placeholder (one word character) adds its letter to the template and an
			// empty accepted-answer slot, e.g. "The {a} is {b}" gives letters a and b.
			Pattern fragePartPattern = Pattern.compile("\\{\\w\\}");
			Matcher m = fragePartPattern.matcher(this.question.question);

			answerStrings = new ArrayList<String>();
			
			ArrayList<String> answerStringsTemplate = new ArrayList<String>();
			givenAnswerStrings = new ArrayList<String>();
			givenAnswers = new ArrayList<Boolean>();
			while(m.find()) {
				answerStringsTemplate.add(m.group().substring(1,2));
				answerStrings.add("");
			} 

			Log.d(TAG, "answerStrings: "+ Arrays.toString(answerStringsTemplate.toArray()));

			String jsquestion = this.question.question;
			ArrayList<String> distraktor = new ArrayList<String>(); 
			// Every answer's first character is its gap letter and its text starts at index 2. All
			// texts start as distractors, and those belonging to a gap are removed below, leaving
			// only answers that fill no gap.
			for (Answer answer : question.answers) {
				distraktor.add(answer.answer.substring(2));
			}

			for (Answer answer : question.answers) {
				Log.d(TAG, "answer------: "+ answer.answer);
			}

			for (Answer answer : question.answers) {
				Log.d(TAG, "answer: "+ answer.answer);
				String  prefix =  answer.answer.substring(0, 1); 
				String realanser = answer.answer.substring(2);

				
				
				// String.replace fills every occurrence of the placeholder. Once replaced, later
				// answers with the same letter find nothing left to replace.
				jsquestion = jsquestion.replace("{"+prefix+"}", BORDER+BORDER+question.getAnswerTextWithPrefix(prefix)+BORDER+BORDER);

				Log.d(TAG, "questionString: "+ jsquestion);
				
				if(realanser.length() > fieldLenght) {
					 fieldLenght = realanser.length();
				}


				Log.d(TAG, "Question: "+this.question.testID+ " ");

				// Every gap whose letter matches collects this answer. Two answers for gap a,
				// "house" then "home", give "house___home". Every copy of the text is then dropped
				// from the distractors.
				for (int j = 0; j < answerStringsTemplate.size(); j++) {

					Log.d(TAG, "answerStringsTemplate[j]: "+ answerStringsTemplate.get(j));
					if (answerStringsTemplate.get(j) != null && answerStringsTemplate.get(j).equals(prefix)) {

						if(!answerStrings.get(j).equals("")) {
							answerStrings.set(j, answerStrings.get(j)+"___");
						}
						answerStrings.set(j, answerStrings.get(j) + realanser);
						 

						Iterator<String> iterator = distraktor.iterator();
						while(iterator.hasNext()){
							String element = iterator.next();
							if(element.equals(realanser)) { 
								iterator.remove();
							} 
						}  
					}
				}
			}


			Log.d(TAG, "answerStrings: "+ Arrays.toString(answerStrings.toArray()));
			Log.d(TAG, "distraktor: "+ distraktor);

			jsquestion = BORDER + jsquestion + BORDER;
			
			Log.d(TAG, "questionString: "+ jsquestion);
			
			String questionArg = null;
			try {
				// "utf-8" is a charset every Java platform must support, so the catch does not run
				// for it.
				questionArg = URLEncoder.encode(jsquestion, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String distraktorArg = "";
			try {
				distraktorArg = URLEncoder.encode(TextUtils.join("___", distraktor),"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String image1Arg = "";
			  
			if(question.image1 != null) { 
					try {
						// image1 has the form "path|caption". The path gets "../" and its dots
						// become "%2E" before encoding, which turns the '%' into "%25":
						// "img/a.png" becomes "..%2Fimg%2Fa%252Epng".
						image1Arg = URLEncoder.encode("../"+question.image1.split("\\|")[0].replace(".", "%2E"),"utf-8");
					  
						
						String image1data[] = question.image1.split("\\|");
						
						// A caption after '|' is shown under the image; without one the caption
						// view is hidden. bigImage gets the same asset for the zoomed view.
						if (image1data.length > 1) {
							TextView imageInfo = (TextView) findViewById(R.id.imageInfo);
							
							imageInfo.setText(image1data[1]);
							} else {
							TextView imageInfo = (TextView) findViewById(R.id.imageInfo);
							imageInfo.setVisibility(View.GONE);
						}
						
						try {
							bigImage.setImageDrawable(getAssetImage(this, image1data[0]));
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

			}

			fieldLenght = 10; 
			
			
			
			// The page name comes from getdndClient(); question, gap width, colour, distractors
			// and image travel as query parameters.
			String url = String.format("file:///android_asset/"+question.getdndClient()+".html?question=%s&length=%d&color=%s&distraktor=%s&image1=%s", questionArg, fieldLenght, color, distraktorArg, image1Arg);

			// "Cloze2" types add type=cloze2, and any type containing "Reusable" adds reusable=t.
			if(this.question.type.startsWith("Cloze2")) {
				url = url+"&type=cloze2";
				Log.d(TAG, "Cloze2222222222222");
			}
			
			if(this.question.type.contains("Reusable")) {
				url = url+"&reusable=t";
				Log.d(TAG, "Reusable");
			}
			
			Log.d(TAG, "url: "+url);

			Log.d(TAG, "Cloze2222222222222!!!!!!!! "+ this.question.type); 
			// clozeView is still clozeView2 here, so the page's answer reports reach clozeView2's
			// client.
			clozeView.loadUrl(url);
			Log.d(TAG, "ddddddddd222222222222");


		} else {
			listView.setVisibility(View.VISIBLE);
			// Each row is a map of "t" (HTML text) and "viewType": title 0, question 1, header 4,
			// one 2 per answer with its "answerIndex", and explanation 6 only when it is
			// non-empty.
			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

			HashMap<String, String> tmp = new HashMap<String, String>();
			tmp.put("t", this.question.title);
			tmp.put("viewType", "0");
			data.add(tmp);

			if(!this.question.type.startsWith("Cloze")) {

				tmp = new HashMap<String, String>();
				tmp.put("t", this.question.question);
				tmp.put("viewType", "1");
				data.add(tmp);

				tmp = new HashMap<String, String>();
				tmp.put("viewType", "4");
				data.add(tmp);


				for (int i = 0; i < this.question.answers.length; i++) {
					tmp = new HashMap<String, String>();
					tmp.put("t", this.question.answers[i].answer);
					tmp.put("viewType", "2");
					tmp.put("answerIndex", String.valueOf(i));
					data.add(tmp);
				}

				if(this.question.explanation.length() > 0) {
					tmp = new HashMap<String, String>();
					tmp.put("t", this.question.explanation);
					tmp.put("viewType", "6");
					data.add(tmp);
				}
			} else {

				tmp = new HashMap<String, String>();
				tmp.put("t", this.question.title);
				tmp.put("viewType", "1");
				data.add(tmp);
			}

			Log.d(TAG, "data"+data);
			// The adapter sizes its button array from this list, so rows must not be added after
			// construction.
			adapter = new MyAdapter(this, R.layout.chapter_row, data);

			listView.setAdapter(adapter); 
			listView.setScrollContainer(false);

		}


	}

	/**
	 * Maps row codes to layouts, keeps answer selections before the check and colours them against
	 * the solution after it.
	 */
	private class MyAdapter extends ArrayAdapter<HashMap<String, String>> {

		Context context;
		ArrayList<HashMap<String, String>> data = null;
		/**
		 * Indexed by list position; only answer rows fill a slot, and single-choice clicks reset
		 * the others through it.
		 */
		ImageButton[] buttons;

		public MyAdapter(Context context, int textViewResourceId, 
				ArrayList<HashMap<String, String>> data) {
			super(context, textViewResourceId, data);
			this.context = context; 
			this.data = data;
			buttons = new ImageButton[data.size()];
		}

		@Override
		public int getItemViewType(int position) {
			// Before the check, header (4) and explanation (6) rows report 5, the empty layout, so
			// they appear only after doCheck calls notifyDataSetChanged.
			if(!question.type.startsWith("Cloze") && (Integer.parseInt(data.get(position).get("viewType")) == 4 || Integer.parseInt(data.get(position).get("viewType")) == 6 ) && !isChecked ) {
				return 5;
			} else
				return Integer.parseInt(data.get(position).get("viewType"));
		}

		@Override
		public int getViewTypeCount() {
			// The codes returned are 0, 1, 2, 4, 5 and 6; ListView requires every item type to be
			// below this count.
			return 7;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;

			Log.d(TAG, "cell "+position+ " - " +data.get(position).toString());

			int viewType = getItemViewType(position);
			int viewID = R.layout.test_title;
			switch (viewType) {
			case 0:
				viewID = R.layout.test_title;
				break;
			case 1:
				if(question.type.startsWith("Cloze")) {
					viewID = R.layout.test_cloze_view;
				} else {
					viewID = R.layout.test_question;
				}

				break;
			case 2:
				viewID = R.layout.test_answer;
				break;
			case 4:
				viewID = R.layout.test_header;
				break;
			case 5:
				viewID = R.layout.test_empty;
				break;
			case 6:
				viewID = R.layout.test_explanation;
				break;	
			}

			// A recycled row is reused as is. ListView hands back only views of the same item
			// type, so it already has the right layout.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(viewID,
						parent, false); 
			}
 
			// Every layout used for non-cloze rows must contain a view with id text. Rows without
			// "t", such as the header, get null text.
			if(!question.type.startsWith("Cloze")) {
				String testtext = data.get(position).get("t");

				Spanned spanned = null;
				if(testtext != null) {
					spanned = Html.fromHtml(data.get(position).get("t"));
				}

				Log.d(TAG, "TTTTTTT------ "+data.get(position).get("t"));
				((TextView) row.findViewById(R.id.text)).setText(spanned);	

				if(viewID == R.layout.test_question) {

					// The question row shows image1's path part as a thumbnail; tapping it shows
					// the enlarged image.
					ImageButton image = (ImageButton) row.findViewById(R.id.bottomImage);

					try {
						Log.d(TAG, "lbub llll"+question);
						Log.d(TAG, "lbub llll"+question.image1);
						if(question.image1 != null) {
							
							String image1data[] = question.image1.split("\\|");
							
							if (image1data.length > 1) {
								Log.d(TAG, "image---1111---"+Arrays.toString(image1data));
								TextView imageInfo = (TextView) findViewById(R.id.imageInfo);
							
								imageInfo.setText(image1data[1]);
							} else {
								Log.d(TAG, "image--222----"+Arrays.toString(image1data));
								TextView imageInfo = (TextView) findViewById(R.id.imageInfo);
								imageInfo.setVisibility(View.GONE);
							}
							 
							 // The thumbnail is read straight from assets, while bigImage goes
							 // through getAssetImage; both use the part before '|'.
							 InputStream is = getAssets().open(image1data[0]);
								image.setImageDrawable(Drawable.createFromStream(is, null));
								is.close();
								
								bigImage.setImageDrawable(getAssetImage(this.getContext(), image1data[0]));
								image.setOnClickListener(new View.OnClickListener() {  
									@Override
									public void onClick(View v) {
										viewAnimator.showNext();
									}
								});
							

						} else {
							ViewGroup.LayoutParams vglp = image.getLayoutParams();
							vglp.height = 0;
							image.setLayoutParams(vglp);
						}
					} catch (IOException e) {
						// A missing asset collapses the thumbnail to height 0, the same as having
						// no image.
						ViewGroup.LayoutParams vglp = image.getLayoutParams();
						vglp.height = 0;
						image.setLayoutParams(vglp);
					}

				} else if(viewID == R.layout.test_answer) {

					Log.d(TAG, "2 ++++++++++++++++++++++ ");
					final ImageButton button = (ImageButton) row.findViewById(R.id.button);  
					// Remembering the button lets a later tap on another row reset this one.
					buttons[position] = button;
					ImageButton checkButton = (ImageButton) row.findViewById(R.id.checkButton); 
					final Answer answer = question.answers[Integer.parseInt(data.get(position).get("answerIndex"))];

					// Taps act only before the check. Tapping a selected answer deselects it.
					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(!isChecked) {


								// Any type other than "multiple" (case-insensitive) is single
								// choice. For example, with answer 1 selected, tapping answer 3
								// resets 1 to buttonoff and false, then sets 3 to buttonon and
								// true.
								if(!question.type.equalsIgnoreCase("multiple")) {

									for (int i = 0; i < buttons.length; i++) {
										if(buttons[i] != null && position != i) {
											buttons[i].setImageResource(R.drawable.buttonoff); 

											question.answers[Integer.parseInt(data.get(i).get("answerIndex"))].givenAnswer = false;
										}
									}
								}

								if(answer.givenAnswer) { 
									if(question.type.equalsIgnoreCase("multiple")) {
										button.setImageResource(R.drawable.tickoff);
									} else {
										button.setImageResource(R.drawable.buttonoff);
									}
									answer.givenAnswer = false; 
								} else {

									if(question.type.equalsIgnoreCase("multiple")) {
										button.setImageResource(R.drawable.tickon);
									} else {
										button.setImageResource(R.drawable.buttonon);
									}

									answer.givenAnswer = true; 
								}
							}
						}
					});

					// checkButton shows the solution and button shows the user's choice: correct
					// and chosen is green; correct but missed is tickoffred or buttonempty; wrong
					// and chosen is red; wrong and not chosen is tickoffgreen or buttonempty.
					if(isChecked) {
						Log.d(TAG, "++++++++++++++++++++++ "+answer.istrue); 
						if(answer.istrue) {
							if(question.type.equalsIgnoreCase("multiple")) {
								checkButton.setImageResource(R.drawable.tickongreen);
							} else { 
								checkButton.setImageResource(R.drawable.buttonongreen);
							}

							if(answer.givenAnswer) {
								if(question.type.equalsIgnoreCase("multiple")) {
									button.setImageResource(R.drawable.tickongreen);
								} else {
									button.setImageResource(R.drawable.buttonongreen);
								}
							} else {
								if(question.type.equalsIgnoreCase("multiple")) {
									button.setImageResource(R.drawable.tickoffred);
								} else {
									button.setImageResource(R.drawable.buttonempty);
								}
							}
						} else {
							if(question.type.equalsIgnoreCase("multiple")) {
								checkButton.setImageResource(R.drawable.tickoffgreen);
							} else {
								checkButton.setImageResource(R.drawable.buttonempty);
							}
							if(answer.givenAnswer) {
								if(question.type.equalsIgnoreCase("multiple")) {
									button.setImageResource(R.drawable.tickonred);
								} else {
									button.setImageResource(R.drawable.buttononred);
								} 
							} else {
								if(question.type.equalsIgnoreCase("multiple")) {
									button.setImageResource(R.drawable.tickoffgreen);
								} else {
									button.setImageResource(R.drawable.buttonempty);
								}
							}
						}
					} else {
						// Redraws from givenAnswer because recycled rows may carry another
						// answer's image; the solution marker stays transparent.
						if(question.type.equalsIgnoreCase("multiple")) {
							button.setImageResource(answer.givenAnswer ? R.drawable.tickon : R.drawable.tickoff);
						} else {
							button.setImageResource(answer.givenAnswer ? R.drawable.buttonon : R.drawable.buttonoff);
						}
						checkButton.setImageResource(android.R.color.transparent);
					}
				}
			}
			return row;
		}

	}




	/**
	 * Recomputes the chapter's star grade, stores it if changed, then routes to a subtotal screen
	 * or the next question.
	 */
	protected void gotoNextQuestion() {
		int countMarkedForStars = app.dbHelper.countMarkedForStars(chapter, volume); 
		int currentHepStars = app.dbHelper.getChapter(chapter, volume).hepStarsTests;
		int countQuestions = app.dbHelper.countQuestions(chapter, volume);
		int newHepStars = 0;
		String reasonForNewStar = "";
		// The ratio uses float division, and the later thresholds override the earlier ones: 15 of
		// 20 gives 0.75, so 2 stars. With no questions and no marks, 0/0 is NaN, every comparison
		// fails and the grade is 0.
		if((((float)countMarkedForStars)/countQuestions >= 0.5)) {
			newHepStars = 1;
			reasonForNewStar = "Sie haben mehr als 50% der Fragen richtig beantwortet und einen hep-Stern gewonnen";
		}
		if((((float)countMarkedForStars)/countQuestions >= 0.75)) {
			newHepStars = 2;
			reasonForNewStar = "Sie haben mehr als 75% der Fragen richtig beantwortet und einen hep-Stern gewonnen";
		}
		if((((float)countMarkedForStars)/countQuestions >= 0.95)) {
			newHepStars = 3;
			reasonForNewStar = "Sie haben mehr als 95% der Fragen richtig beantwortet und einen hep-Stern gewonnen";
		}

		// Any change, up or down, is stored with its message; an unchanged grade clears the
		// message so the subtotal screen shows none.
		if(newHepStars != currentHepStars) {
			app.dbHelper.setHepStarsQuestions(chapter, volume, newHepStars);
		} else {
			reasonForNewStar = "";
		}

		// On the last question of the chapter, the subtotal screen opens with INTENT_IS_ENDRESULT
		// set. Unless StatisticType is "NoStars", it also opens after every tenth question (9
		// solved plus one) or when a star message exists. Otherwise a new Test opens for the same
		// chapter.
		if (question.solvedQuestionsInChapter + 1 == question.allQuestionsInChapter) {
			// check ob alle durch dann anderen intent...
			Intent chapterIntent = new Intent(listView.getContext(), TestSubtotal.class);
			chapterIntent.putExtra("chapter", question.chapter).putExtra("volume", question.volume);
			chapterIntent.putExtra("INTENT_REASON_FOR_NEW_STAR", reasonForNewStar);
			chapterIntent.putExtra("INTENT_IS_ENDRESULT", true);
			View tabView = ((TabGroupActivitiy) getParent()).group.getLocalActivityManager().startActivity("tests", chapterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			((TabGroupActivitiy)this.getParent()).group.replaceView(tabView); 
		} else if(!getString(R.string.StatisticType).equalsIgnoreCase("NoStars") && ((this.question.solvedQuestionsInChapter + 1) % 10 == 0 || reasonForNewStar.length() > 1)) {
			// Each target starts under the id "tests" in the parent group's LocalActivityManager
			// with CLEAR_TOP, and its decor view replaces the shown view.
			Intent chapterIntent = new Intent(listView.getContext(), TestSubtotal.class);
			chapterIntent.putExtra("chapter", this.question.chapter).putExtra("volume", this.question.volume);
			chapterIntent.putExtra("INTENT_REASON_FOR_NEW_STAR", reasonForNewStar);
			View tabView = ((TabGroupActivitiy) getParent()).group.getLocalActivityManager().startActivity("tests", chapterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			((TabGroupActivitiy)this.getParent()).group.replaceView(tabView); 
		}else {
			Intent questionIntent = new Intent(listView.getContext(), Test.class);
			questionIntent.putExtra("chapter", question.chapter).putExtra("volume", question.volume);
			View tabView = ((TabGroupActivitiy) getParent()).group.getLocalActivityManager().startActivity("tests", questionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			((TabGroupActivitiy)this.getParent()).group.replaceView(tabView); 
		}
	}

	/**
	 * isChecked is set first, so the adapter redraw and the button handlers see the checked state.
	 * Non-cloze types only trigger a redraw, and every type is saved at the end.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void doCheck() {
		isChecked = true;  
		Log.d(TAG, "doCheck");
		if(this.question.type.startsWith("Cloze")) {
			String checkResult = "";
			this.question.answeredcorrectly = true;
			// The grade starts true and fails if the page reported nothing, or if any given part
			// matches none of the gap's accepted answers (ignoring case). Only gaps present in
			// givenAnswerStrings are compared.
			if(givenAnswers.size() == 0) {
				this.question.answeredcorrectly = false;
			} 

			Log.d(TAG, "=====>> answerStrings XXX: "+ Arrays.toString(answerStrings.toArray()));

			Log.d(TAG, "=====>> givenAnswerStrings XXX: "+ Arrays.toString(givenAnswerStrings.toArray()));
			ArrayList<String> partMatches; 

			// Builds checkResult from one "1"/"0" flag per given part, joined with "___", plus a
			// comma per gap. Gap 0 given "x" with accepted "X___y", and gap 1 given "a___b" with
			// accepted "a", give "1,1___0,".
			for (int i = 0; i < givenAnswerStrings.size(); i++) {
				String[] given = givenAnswerStrings.get(i).split("___");
				String[] wright =  answerStrings.get(i).split("___");

				partMatches = new ArrayList<String>(); 
				for (int j = 0; j < given.length; j++) {
					partMatches.add("0");
					Log.d(TAG, "=====>> partMatches XXX: "+ Arrays.toString(partMatches.toArray()));
					for (String w : wright) {
						if(w.equalsIgnoreCase(given[j])) {
							partMatches.set(j, "1");
						}
					}
					if(partMatches.get(j).equalsIgnoreCase("0")) {
						this.question.answeredcorrectly = false;
					}
				}
				checkResult +=  TextUtils.join("___", partMatches)+",";

			}



			Log.d(TAG, "=====>> givenAnswersString XXX: "+checkResult);

			String jsquestion = "";
			String jsexplanation = "";
			// Each lazy DOTALL match runs from the end of the previous gap through the next
			// placeholder, e.g. "A {a} b {b}." gives "A {a}" and " b {b}". Dropping the last three
			// characters removes the "{x}".
			Pattern fragePartPattern = Pattern.compile(".*?\\{\\w\\}", Pattern.DOTALL);

			Matcher m = fragePartPattern.matcher(this.question.question);
			int tailStart = 0;
			int count = 0;

			Log.d(TAG, "question: "+this.question.question);
			while(m.find()) {


				Log.d(TAG, "bla bla :"+m.group()+" i: "+count);
				if(givenAnswerStrings.size()-1 < count) {
					givenAnswerStrings.add("");
				}

				if(givenAnswerStrings.get(count).length() == 0) {
					// Gaps the page never reported are added here as empty. An empty gap shows
					// fieldLenght underscores: ten NUL characters each match "." and become
					// "__________".
					givenAnswerStrings.set(count, new String(new char[fieldLenght]).replaceAll(".", "_"));
				}

				jsquestion += m.group().substring(0, m.group().length()-3);
				jsquestion += BORDER;jsquestion +=  BORDER+ givenAnswerStrings.get(count);jsquestion+=BORDER;jsquestion+=BORDER;

				jsexplanation += m.group().substring(0, m.group().length()-3);
				jsexplanation += BORDER;jsexplanation +=  BORDER+ answerStrings.get(count);jsexplanation+=BORDER;jsexplanation+=BORDER;
				Log.d(TAG, "bla bla blub  :"+jsquestion);

				// The summed match lengths mark where the text after the last gap starts.
				tailStart+=m.group().length(); 
				Log.d(TAG, "tailstart: "+tailStart+" question.lenght: "+this.question.question.length());

				count++;
			}
			// Two texts are built in step: jsquestion fills the user's entries and jsexplanation
			// fills the accepted answers.
			jsquestion += this.question.question.substring(tailStart);
			jsquestion = BORDER+jsquestion+BORDER; 

			jsexplanation += this.question.question.substring(tailStart);
			jsexplanation = BORDER+jsexplanation+BORDER; 

			Log.d(TAG, "bla bla blub >  :"+jsquestion);
			Log.d(TAG, "newExplanation >  :"+jsexplanation);

			String color = String.format("#%06X", 0xFFFFFF & getResources().getInteger(R.color.background_color)).substring(1);

			// The checker page comes from getdndChecker(). checkResult goes unencoded because it
			// holds only digits, '_' and commas. clozeView is clozeView1 by now.
			String url = String.format("file:///android_asset/"+ question.getdndChecker()+".html?check=%s&question=%s&color=%s", checkResult, URLEncoder.encode(jsquestion), color);
			Log.d(TAG, "url:::::::: "+url); 
			clozeView.loadUrl(url);

			// Shows the question with the accepted answers filled in. Its container becomes
			// visible only after the page sends "OffsetHeight", plus a 300 ms delay.
			WebView explanation = ((WebView) viewToLoad.findViewById(R.id.explanationWebview));
			WebSettings webSettings3 = explanation.getSettings();
			webSettings3.setJavaScriptEnabled(true);
		 
			explanation.setWebViewClient(new WebViewClient(){

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url); 
				}
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG, "-----> "+url);
					if(url.contains("OffsetHeight")) {
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								
								WebView explanation = ((WebView) viewToLoad.findViewById(R.id.explanationWebview));
								
								ViewGroup.LayoutParams vglp = explanation.getLayoutParams();

								vglp.height = ViewGroup.LayoutParams.MATCH_PARENT;
								explanation.setLayoutParams(vglp);
								findViewById(R.id.explanationWebviewContainer).setVisibility(View.VISIBLE);
							} 
						}, 300);
					}
					return true;
				}
			});

			// The explanation uses the foreground colour, while the checked question uses the
			// background colour.
			String explanationcolor = String.format("#%06X", 0xFFFFFF & getResources().getInteger(R.color.foreground_color)).substring(1);

			// An empty check parameter asks the checker page to show the text without grading
			// marks.
			String url2 = String.format("file:///android_asset/"+question.getdndChecker()+".html?check=&question=%s&color=%s", URLEncoder.encode(jsexplanation), explanationcolor);

			Log.d(TAG, "Cloze2222222222222!!!!!!!! "+url2 + this.question.type);
			if(this.question.type.startsWith("Cloze2")) {
				url2  = url2+"&type=cloze2"; 
				Log.d(TAG, "Cloze2222222222222");
			} 

			explanation.loadUrl(url2); 


		} else {
			// das loest eine neuzeichnung von allen views das refresht auch die
			// adapter getview werte.... 
			adapter.notifyDataSetChanged();
		}
		Log.d(TAG, "doCheck3");
		// Persists the question after checking, for every type.
		question.save();

	}
	
	/**
	 * Decodes an asset into a drawable using the context's resources. An IOException from open
	 * reaches the caller, and every caller catches it.
	 */
	public static Drawable getAssetImage(Context context, String filename) throws IOException {
	    AssetManager assets = context.getResources().getAssets();
	    // A null bitmap from a failed decode still produces a drawable.
	    InputStream buffer = new BufferedInputStream((assets.open(filename)));
	    Bitmap bitmap = BitmapFactory.decodeStream(buffer);
	    buffer.close();
	    return new BitmapDrawable(context.getResources(), bitmap);
	}
}

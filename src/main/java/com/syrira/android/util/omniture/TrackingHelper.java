package com.syrira.android.util.omniture;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.syrira.android.model.pojo.AbstractPost;
import com.syrira.android.util.feed.TierKeys;

import java.util.Hashtable;

public class TrackingHelper {

	private static final boolean DEBUG = false;
	private static final String DEBUG_TAG = "Omniture";
	private static final String TRACKING_RSID = "YOUR_REPORT_SUITE_ID";
	private static final String TRACKING_SERVER = "tracking.example";
		
	private static AbstractPost mLastViewedPost;
	private static int ctrTabHot = 0;
	private static int ctrTabRising = 0;
	private static int ctrTabNew = 0;
	private static int currentTab = 0;

	/**
	* Starts lifecycle tracking of the given activity through the shared ADMS_Measurement instance.
	* @param activity Activity
	*/
	public static void startActivity(Activity activity) {
		// Initialize Omniture Measurement
		ADMS_Measurement adms = ADMS_Measurement.sharedInstance(activity);

		// start background activity tracking
		adms.startActivity(activity);
	}

	/** 
	* Stops lifecycle tracking through the shared ADMS_Measurement instance.
	*/
	public static void stopActivity() {
		ADMS_Measurement adms = ADMS_Measurement.sharedInstance();
		adms.stopActivity();
	}

	/**
	* Sets up the ADMS_Measurement with the report suite ID and tracking server,
	* and sets the SSL and debug logging options.
	*/
	public static void configureAppMeasurement(Activity activity) {
		// get the singleton object and configure tracking
		ADMS_Measurement adms = ADMS_Measurement.sharedInstance(activity);
										
		adms.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
		
		// set debug log on or off and use ssl server (true/false)
		adms.setSSL(true);
		adms.setDebugLogging(DEBUG);
	}

	/**
	 * Call this function to write out a usage metric corresponding to the app's state, 
	 * either channel scrolling or search scrolling
	 */
	@SuppressLint("DefaultLocale")
	public static void trackAppState(String tabTitle, boolean mTierFlag, int infinite_scroll_page_num, String mFilter) {
		String pageName = "Syrira";
		String top_channel = "home";
		String content_type = "Channel";
		String page_view_type = "standard";
		String embedded_content = "";
		String content_source_type = "";
		String content_source_name = "";		
		String publisher = "";
		String author_name = "";
		String int_search_term = "";
		
		int infinite_scroll_pg_num = 0;
		
		if (mTierFlag) {	// Syrira Channel scrolling
			
			if (infinite_scroll_page_num > 0) { 
				if (mLastViewedPost != null)
					page_view_type = "Infi-Article";
				else
					page_view_type = "Infi-Index";
			}
			else 
				page_view_type = "standard";
						
			if (mFilter != null && !mFilter.isEmpty()) {	// When filters are encountered
				pageName = mFilter;
				top_channel = mFilter;
			}
			else {
				pageName = "Syrira";		// When no filters are encountered
			}
		}
		else {		// Search scrolling
			if (infinite_scroll_page_num > 0)
				page_view_type = "Infi-Search";
			else 
				page_view_type = "standard";
		}
				
		if ( mTierFlag ) {	// Syrira Channel scrolling
			
			// page_view_type only ever holds string literals here, so this identity check is true
			// exactly when the "standard" literal was assigned. Assigning a built string would
			// break it.
			if (page_view_type == "standard") {		// No infinite scrolling
				
				//Pass current selected channel in the pageName, top_channel fields and the tabTitle argument as current index column
				trackAppState_ChannelScroll(pageName, top_channel, content_type, tabTitle, page_view_type, embedded_content, infinite_scroll_pg_num, content_source_type, content_source_name, publisher, author_name, int_search_term);
			}
			else {	// Infinite scrolling
				
				// Only these three titles change currentTab. Any other title keeps the value from
				// an earlier call or from setCurrentTab.
				if (tabTitle.length() > 0) {
					if ( tabTitle.equals(TierKeys.RISING) )  { currentTab = 1; };
					if ( tabTitle.equals(TierKeys.NEW) )  { currentTab = 2; };
					if ( tabTitle.equals(TierKeys.HOT) )  { currentTab = 0; };	
				}
				
				// Each tab keeps its own page counter, which replaces the passed page number.
				if (currentTab == 1) {
					// The passed page number is replaced by a per-tab count, so three infinite
					// scrolls on "rising" report pages 1, 2 and 3. The counters are static and
					// shared by all callers; setLastViewedPost and resetTabCounters set them back
					// to 0.
					ctrTabRising++;
					infinite_scroll_page_num = ctrTabRising; 
				} else if (currentTab == 2) {
					ctrTabNew++;
					infinite_scroll_page_num = ctrTabNew;
				} else {
					ctrTabHot++;
					infinite_scroll_page_num = ctrTabHot;
				}
	
				// Once a post has been viewed, infinite channel scrolls are reported as views of
				// that post, not as index pages.
				if (mLastViewedPost != null) {
					trackAppStateArticleView( mLastViewedPost, tabTitle, infinite_scroll_page_num );
				}
				else {
					//Pass current selected channel in the pageName, top_channel fields and the tabTitle argument as current index column
					trackAppState_ChannelScroll(pageName, top_channel, content_type, tabTitle, page_view_type, embedded_content, infinite_scroll_page_num, content_source_type, content_source_name, publisher, author_name, int_search_term);
				}
				
			}
			
		}
		else {		// Search scrolling						
			
			content_type = "Search";
			top_channel = "search";
			
			// In search mode mFilter holds the search term and must not be null, because
			// toLowerCase is called on it.
			int_search_term = mFilter;
			
			// Lower-case the search term
			String lowerCaseSearchTerm = int_search_term.toLowerCase();
			// A term of "Cats" gives "Search Results For 'cats'". Lower-casing uses the default
			// locale.
			pageName = "Search Results For \'" + lowerCaseSearchTerm + "\'";
				
			// Search scrolling passes the caller's page number unchanged and keeps no counters.
			trackAppState_Search(pageName, top_channel, content_type, page_view_type, embedded_content, infinite_scroll_page_num, content_source_type, content_source_name, publisher, author_name, lowerCaseSearchTerm);
		}
		
		logTabCounters();
	}
	
	/**
	 * Call this function to write out a usage metric for the Main Activity in channel scroll mode; not to be used for Search functionality
	 */
	
	public static void trackAppState_ChannelScroll(String pageName, String top_channel, String content_type,  
		String currentIndexColumn, String page_view_type, String embedded_content, int infinite_scroll_page_num, String content_source_type,  
		String content_source_name, String publisher, String author_name, String int_search_term) {

		Hashtable<String, Object> contextData = new Hashtable<String, Object>();

		contextData.put("pageName", pageName);
		contextData.put("top_channel", top_channel);
		contextData.put("content_type", content_type);
		contextData.put("currentIndexColumn", currentIndexColumn);
		contextData.put("page_view_type", page_view_type);
		contextData.put("embedded_content", embedded_content);
		// Page number 0 leaves the key out, so standard views carry no page number.
		if (infinite_scroll_page_num > 0)
			contextData.put("infinite_scroll_page_num", infinite_scroll_page_num);
		contextData.put("content_source_type", content_source_type);
		contextData.put("content_source_name", content_source_name); 					
		contextData.put("publisher", publisher);
		contextData.put("author_name", author_name);
		contextData.put("int_search_term", int_search_term);

		// get the singleton object for tracking
		ADMS_Measurement adms = ADMS_Measurement.sharedInstance();
		// Send the variable assignments to adms and write 
		// a usage metric for the app state event. 
		adms.trackAppState(top_channel, contextData);

		logTabCounters();
	}


	/**
	 * Call this function to write out a usage metric corresponding to an article view.
	 */
	public static void trackAppStateArticleView(AbstractPost post, String currentIndexColumn, int infinite_scroll_page_num) {

		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		String content_type = "Article"; 
		String content_source_type = "Internal"; 
		String publisher = "Internal"; 

		String article_name = post.getTitle();
		String top_channel = post.getChannel();
		String author_name = post.getAuthor();

		contextData.put("pageName", article_name);
		contextData.put("top_channel", top_channel);
		contextData.put("content_type", content_type);
		if(currentIndexColumn.length() > 0){			    	  			    	   
			contextData.put("currentIndexColumn", currentIndexColumn);
		}

		String page_view_type = "standard";
		if (infinite_scroll_page_num > 0)
			page_view_type = "Infi-Article";
		else
			page_view_type = "standard";
		
		contextData.put("page_view_type", page_view_type);            
		if (infinite_scroll_page_num > 0)
			contextData.put("infinite_scroll_page_num", infinite_scroll_page_num);
		contextData.put("content_source_type", content_source_type);          			
		contextData.put("publisher", publisher);                             
		contextData.put("author_name", author_name);

		// get the singleton object for tracking
		ADMS_Measurement adms = ADMS_Measurement.sharedInstance();
		// Send the variable assignments to adms and write 
		// a usage metric for the app state event 
		adms.trackAppState(article_name, contextData);

	}

	/**
	 * Call this function to track the app state of a gallery view. 
	 * page_view_type_value 0 means a standard page, 1 an ajax gallery.
	 */
	public static void trackAppStateGalleryView(String pageName, String top_channel, String content_type, 
	int page_view_type_value, String embedded_content, String content_source_type,
	String publisher, String author_name) {

		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		String page_view_type = "";
		String contentTypeName = "Gallery";
		String sourceTypeName = "Internal";
		String publisherName = "Internal";

		// Case 1 falls into a default that only breaks. Any value other than 0 or 1 sends an empty
		// page_view_type.
		switch (page_view_type_value) {
		case 0:
			page_view_type = "standard";
			break;
		case 1:
			page_view_type = "ajax-gallery";
		default:
			break;
		}

		contextData.put("pageName", pageName);
		contextData.put("top_channel", top_channel);
		contextData.put("content_type", contentTypeName);
		contextData.put("page_view_type", page_view_type);
		contextData.put("embedded_content", embedded_content);
		contextData.put("content_source_type", sourceTypeName);
		contextData.put("publisher", publisherName);
		contextData.put("author_name", author_name);

		// get the singleton object for tracking
		ADMS_Measurement adms = ADMS_Measurement.sharedInstance();
		// Send the variable assignments to adms and write 
		// a usage metric for the app state event 
		adms.trackAppState(pageName, contextData);

	}
	
	// Search tracking
	
	public static void trackAppState_Search(String pageName, String top_channel, String content_type,  
			String page_view_type, String embedded_content, int infinite_scroll_page_num, String content_source_type,  
			String content_source_name, String publisher, String author_name, String int_search_term) {

			Hashtable<String, Object> contextData = new Hashtable<String, Object>();

			contextData.put("pageName", pageName);
			contextData.put("top_channel", top_channel);
			contextData.put("content_type", content_type);			
			contextData.put("page_view_type", page_view_type);
			contextData.put("embedded_content", embedded_content);
			if (infinite_scroll_page_num > 0)
				contextData.put("infinite_scroll_page_num", infinite_scroll_page_num);
			contextData.put("content_source_type", content_source_type);
			contextData.put("content_source_name", content_source_name); 					
			contextData.put("publisher", publisher);
			contextData.put("author_name", author_name);
			contextData.put("int_search_term", int_search_term);

			// get the singleton object for tracking
			ADMS_Measurement adms = ADMS_Measurement.sharedInstance();
			// Send the variable assignments to adms and write 
			// a usage metric for the app state event. 
			adms.trackAppState(top_channel, contextData);
		}
	
	
	//Getter for the last viewed post
	public AbstractPost getLastViewedPost() {
		return mLastViewedPost;
	}
	
	/**
	 * A non-null post switches infinite channel scrolls to article tracking. Resetting the
	 * counters restarts their page numbers at 1.
	 */
	public static void setLastViewedPost(AbstractPost lastViewedPost) {
		mLastViewedPost = lastViewedPost;

		// reset all the counters for ajax scroll
		TrackingHelper.resetTabCounters();
		logTabCounters();
	}
	
	public static void setCurrentTab(int value)  {
		currentTab = value;
	}
	
	public static void resetTabCounters() {
		ctrTabHot = 0;
		ctrTabRising = 0;
		ctrTabNew = 0;
		
		logTabCounters();
	}
	
	public static void logTabCounters() {
	}
	
}

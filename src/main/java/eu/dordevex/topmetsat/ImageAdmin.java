/*
 * Keeps, per region and product, a rolling grid of numSlots five-minute time slots, with the
 * newest slot at index numSlots - 1 tied to rollOverTime. Each slot holds a lazily created
 * ProductImage plus available and loaded flags. startAvailabilityCheck launches
 * AvailabillityCheckService for the saved region and product. Once initialize has built the grid,
 * onStartCommand hands an availableBundle extra to applyAvailableBundle, which rolls the grid
 * forward to the result's end time, records which slots the server reports, and passes newly
 * available images to publishImages; that may start downloads and notifies the ResultListener.
 * Server reachability, tracked through connection callbacks and the bundle itself, decides whether
 * images are visible, while the navigation methods map capture dates to slots and step by the
 * product's spacing.
 */
package eu.dordevex.topmetsat;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.forecast.core.Interval;
import app.forecast.core.Product;
import app.forecast.core.Region;
import app.forecast.core.ResultListener;
import app.forecast.core.StateListener;
import app.forecast.core.Subscription;
import app.forecast.core.TaskQueue;

/**
 * Android service that the constructor and onCreate publish through the static instance field;
 * clients in the same process can also bind through LocalBinder.
 */
public class ImageAdmin extends Service implements ProgressListener,StateListener
{
	/**
	 * Slots per grid row; initialize reassigns it to six hours divided by stepMillis, which is 72
	 * again, and every row loop and index conversion relies on it.
	 */
	public static int numSlots = 72;
    public Region[] regions;
    protected Product[] products;
    /**
     * Indexed as [region.index][product.index][slot]; entries start null, are filled by getImage
     * and applyAvailableBundle, and are shifted by rollOver.
     */
    private ProductImage[][][] images;
    /**
     * Last availability the server reported for each slot; it drives image visibility and the
     * backward search in getPreviousImage.
     */
    private boolean[][][] available;
    /**
     * Set for every slot a result has covered, available or not; rollOver shifts it together with
     * images and available so the three arrays stay aligned.
     */
    private boolean[][][] loaded;
    private ResultListener listener;
    /**
     * Images are only made visible while this is true.
     */
    private boolean serverReachable;
    /**
     * Added to the wall clock by currentTime; initialize resets it to 0.
     */
    private static long timeOffset;

    /**
     * Time represented by the newest slot; dateToIndex counts back from it and indexToDate floors
     * it to a step boundary.
     */
    private long rollOverTime;
    /**
     * Shut down in onDestroy.
     */
    public TaskQueue requestQueue = new TaskQueue();
    
    
    /**
     * Lets clients bound in the same process reach this service object directly.
     */
    public class LocalBinder extends Binder {
        ImageAdmin getService() {
            // Return this instance so clients can call public methods
            return ImageAdmin.this;
        }
    }
    

    /**
     * Set by initialize; until then onStartCommand drops incoming results, since the grid arrays
     * do not exist yet.
     */
    private boolean initialized=false;
 	private final IBinder binder = new LocalBinder();

	/**
	 * Publishes the object through instance as soon as the system constructs it, before onCreate
	 * runs.
	 */
	public ImageAdmin()
	{
		instance = this;
	}

	/**
	 * Shifts every row left so that slot numSlots - 1 stands for newRollOverTime. Example: a time
	 * two steps (10 min) later gives numStepsToRoll 2, so slot 2 moves to slot 0 and slots 70 and
	 * 71 are cleared. Images, availability and loaded flags move together, so an index keeps
	 * meaning the same time in all three arrays.
	 */
	private void rollOver(long newRollOverTime) 
	{
		int numStepsToRoll = (int) (newRollOverTime - rollOverTime)/stepMillis;
		// A gap longer than the grid clears everything instead of indexing past the end; an older
		// time (a late result) rolls nothing and keeps the newer grid.
		if (numStepsToRoll < 0) return;
		numStepsToRoll = (numStepsToRoll>numSlots) ? numSlots : numStepsToRoll;
		MainActivity.log(this,5,10, "rollOver - numStepsToRoll = "+numStepsToRoll+"newRollOverTime = "+newRollOverTime); 
    	for (int region_cnt = 0; region_cnt < regions.length; region_cnt++) 
    	{
    		for (int channel_cnt = 0; channel_cnt < products.length;channel_cnt++) 
    		{
        		for (int image_cnt = 0; image_cnt < numSlots-numStepsToRoll; image_cnt++) 
        		{
	    			images[region_cnt][channel_cnt][image_cnt] = images[region_cnt][channel_cnt][image_cnt + numStepsToRoll];
	    			available[region_cnt][channel_cnt][image_cnt] = available[region_cnt][channel_cnt][image_cnt + numStepsToRoll];
	    			loaded[region_cnt][channel_cnt][image_cnt] = loaded[region_cnt][channel_cnt][image_cnt + numStepsToRoll];
        		}
        		// The vacated tail slots are newer than anything known, so they restart as null
        		// and false.
        		for (int image_cnt = numSlots-numStepsToRoll; image_cnt < numSlots; image_cnt++) 
        		{
        			images[region_cnt][channel_cnt][image_cnt] = null;
	    			available[region_cnt][channel_cnt][image_cnt] = false;
	    			loaded[region_cnt][channel_cnt][image_cnt] = false;
        		}
    		}
    	}
    	rollOverTime = newRollOverTime;
	}

    /**
     * Counts whole steps back from rollOverTime. Example with numSlots 72: a date 15 min before
     * rollOverTime gives diffToLastIndex 3 and index 68; a date 7 min before gives 1 and index 70,
     * because the division truncates. The result is not range checked and can fall outside
     * 0..numSlots - 1.
     */
    private int dateToIndex(Date d) 
    {
  	  
  	  int diffToLastIndex = (int)(rollOverTime-d.getTime())/stepMillis ;	
  	  int timeIndex = numSlots - 1 - diffToLastIndex;
  	  String ds;
  		{
  			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
  			ds = sdf.format(d);
  			
  			MainActivity.log(this,5,1, "date = "+ds+",diffToLastIndex = "+diffToLastIndex+", timeIndex  = "+timeIndex);  
  		}
  	  return timeIndex;
    }
    
    /**
     * Returns the slot one product step after the date's slot. The date is floored to a multiple
     * of step_multiples steps, its distance is counted from the current time's step rather than
     * from rollOverTime, and step_multiples is added back. Example: step_multiples 3 and a floored
     * date 6 steps before now give 71 - 6 + 3 = 68. An overshoot past the grid is folded back by
     * getImage.
     */
    private int dateToIndexAligned(Date d, int step_multiples) 
    {
  	  
  	  int diffToLastIndex = (int)(currentTime()/stepMillis - step_multiples * (d.getTime()/(stepMillis*step_multiples)));	
  	  int timeIndex = numSlots -1- diffToLastIndex + step_multiples;
  		{
  			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
  			String ds = sdf.format(d);
  			
    		MainActivity.log(this,5,1, "date = "+ds+",diffToLastIndex = "+diffToLastIndex+", timeIndex  = "+timeIndex);  
  		}
  	  return timeIndex;
    }

    /**
     * Same distance as dateToIndexAligned but without the added step, giving the product slot at
     * or before the date. A date exactly on a product boundary moves one more product step back,
     * so it yields the previous slot rather than its own. Example: step_multiples 3 and a boundary
     * date 6 steps before now give 65, then 62.
     */
    private int dateToIndexFloor(Date d, int step_multiples) 
    {
      	  
  	  int diffToLastIndex = (int)(currentTime()/stepMillis - step_multiples * (d.getTime()/(stepMillis*step_multiples)));	
  	  int timeIndex = numSlots  -1- diffToLastIndex;
      if ((d.getTime()%(stepMillis*step_multiples))==0)
      { // exact times step back to the previous slot
      	timeIndex -= step_multiples; 
      }
  		{
  			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
  			String ds = sdf.format(d);
  			
    		MainActivity.log(this,5,1, "date = "+ds+",diffToLastIndex = "+diffToLastIndex+", timeIndex  = "+timeIndex);  
  		}
  	  return timeIndex;
    }

    /**
     * The new image takes its time from indexToDate and is visible only if its slot is already
     * marked available and the server is reachable.
     */
    private  ProductImage createImage(Region region, Product product, int timeIndex) 
    {
  	  ProductImage image;
  	  {
  		  image = new ProductImage(region, product, indexToDate(timeIndex));
  	  }
  	  image.setVisible(available[region.index][product.index][timeIndex] && serverReachable);
  	  return image;
    }

    /**
     * Inverse of dateToIndex: floors rollOverTime to a step, then goes back numSlots - 1 -
     * timeIndex steps. Example: timeIndex 65 gives the floored rollOverTime minus 30 min.
     */
    private  Date indexToDate(int timeIndex) 
    {
      
  	  int diffToLastIndex = numSlots - 1 - timeIndex; 
  	  long ms =(rollOverTime/stepMillis - diffToLastIndex)*stepMillis ; 
  	
  		{
  			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
  			String ds = sdf.format(Long.valueOf(ms));
  			
    		MainActivity.log(this,5,1, "timeIndex  = "+timeIndex+", diffToLastIndex = "+diffToLastIndex+", date = "+ds);  
  		}
  	  return new Date(ms);
    }
    
    /**
     * Starts downloads of due images if auto download is enabled and passes the images to the listener.
     */
  private void publishImages(ArrayList<ProductImage> arrayList) 
  {
	  if (MainActivity.isBackgroundLoadEnabled()) {
		// The loop-length preference is stored as a string, so it is parsed here with a default of
		// 3.
		int loop_max_size = Integer.parseInt(PreferenceManager.
                getDefaultSharedPreferences(this).getString("pref_loop_images_amount", "3"));  
		
        // Example with the default of 3: a list of 2 images tries both, while a list of 5 tries
        // only the last one. Lists from applyAvailableBundle are in slot order, so the last
        // element is the newest.
        int numToLoad = (arrayList.size() <= loop_max_size) ? arrayList.size() :1;  // download only latest image for large loops
        // Walks back from the newest image; only images that Subscription.isDue accepts start
        // downloading.
        for (int image_cnt=arrayList.size()-1; image_cnt >= arrayList.size()-numToLoad; image_cnt--) {
                if(Subscription.isDue(arrayList.get(image_cnt)))
                {
                  arrayList.get(image_cnt).startDownload();
                }
            } 
      }
      // An empty list is not reported, so the listener only hears about newly available images.
      if ((listener != null) && arrayList.size() > 0) {
      	
          listener.onResult(arrayList);
      }
  }
  
  /**
   * All "now"-based index math goes through this sum.
   */
  private long currentTime()
  {
    return (new Date().getTime() + timeOffset);
  }

  /**
   * Reapplies each existing image's stored availability as its visibility; images created later
   * get theirs from createImage.
   */
  public void onServerReachable()
  {
    MainActivity.log(this,5,5,"Server became Reachable");
  	this.serverReachable = true;
  	if (regions!=null)  // if availability info downloaded
  	{
      for (int region_cnt = 0; region_cnt < regions.length; region_cnt++) 
      {
        for (int channel_cnt = 0; channel_cnt < products.length;channel_cnt++) 
        {
          for (int image_cnt = 0; image_cnt < numSlots; image_cnt++) 
          {
            if(images[region_cnt][channel_cnt][image_cnt]!=null)
            {
        	    images[region_cnt][channel_cnt][image_cnt].setVisible(available[region_cnt][channel_cnt][image_cnt]);
            }
          }
        }
    	}
  	}
  }

  /**
   * Hides every existing image without touching available, so onServerReachable can restore the
   * earlier state.
   */
  public void onServerUnreachable()
  {
    MainActivity.log(this,5,5,"Server became Unreachable");
    this.serverReachable = false;
  	if (regions!=null)  // if availability info downloaded
  	{
      for (int region_cnt = 0; region_cnt < regions.length; region_cnt++) 
      {
        for (int channel_cnt = 0; channel_cnt < products.length; channel_cnt++) 
        {
          for (int image_cnt = 0; image_cnt < numSlots; image_cnt++) 
          {
            if(images[region_cnt][channel_cnt][image_cnt]!=null)
            {
              images[region_cnt][channel_cnt][image_cnt].setVisible(false);
            }
          }
        }
      }
  	}
  }

  private  static int stepMillis = 300000; // Availability slot step in milliseconds (5 min)
  
  /**
   * Product spacing expressed in grid steps; getImage uses it as a divisor, so it must be at least
   * 1.
   */
  private int getStepCount(Region region, Product product)
  {
    return Subscription.getSpacing(region, product) / Subscription.getDefaultSpacing();
  }
  
  /**
   * Returns the image for a slot, creating it on first use. An out-of-range index is moved back
   * into the grid by whole product steps, keeping its remainder. With stepCount 3, index 73
   * becomes 70 and 74 becomes 71; -2 becomes 1 and -3 becomes 0.
   */
  private ProductImage getImage(Region region, Product product, int index)
  {
	      MainActivity.log(this,5,2,"product = "+product+", region = "+region+", timeIndex (requested) = "+index);
        {
          int stepCount = getStepCount(region, product);
          if (index > (numSlots - 1))
          {
            int modulo = (index - (numSlots - 1)) % stepCount;
            if (modulo > 0)
            {
              index = numSlots - 1 + modulo - stepCount;
            }
            else
            {
              index = numSlots - 1;
            }
          }
          else if(index < 0)
          {
            int modulo = (0 - index) % stepCount;
            if (modulo > 0)
            {
              index = 0 + stepCount - modulo;
            }
            else
            {
              index = 0;
            }
          }
        }
	      MainActivity.log(this,5,2,"product = "+product+", region = "+region+", timeIndex (provided) = "+index);
      if (images[region.index][product.index][index] == null) // this is where it is created
      {
        images[region.index][product.index][index] = createImage(region, product, index);
      }
      return images[region.index][product.index][index];    
  }
  
  // returns up to numtimes of the latest images that lie in the subscribed intervals
  public ProductImage[] getImages(Region region, Product product, int numtimes) 
  {
  	// Null means initialize has not built the grid yet.
  	if (images == null) { return null; }
  	if (images.length < region.index) { return null; }
  	if (images[region.index].length < product.index) { return null;}
  	ArrayList<ProductImage> list = new ArrayList<ProductImage>();
    Interval[] intervals = Subscription.collectIntervals(region, product);
    long spacing = Subscription.getSpacing(region, product);
      for (int timeIndex = 0; timeIndex < images[region.index][product.index].length; timeIndex++) {
        // The slot time is taken relative to the current time floored to the product spacing, and
        // the slot is kept when the subscription intervals contain that offset. Kept images are
        // created on demand and collected oldest first.
        if (Interval.containsTime(indexToDate(timeIndex).getTime() - currentTime() / spacing * spacing, intervals))
        {
        	ProductImage image = getImage(region, product, timeIndex);  // fills the gaps
        	list.add(image);
        }
      }  
      // Copies the last numtimes entries in order: with 10 collected and numtimes 3, toReturn
      // receives list[7], list[8], list[9]. Asking for more than were collected returns all of
      // them.
      numtimes = Math.min(numtimes, list.size());
      ProductImage[] toReturn =new ProductImage[numtimes];
      MainActivity.log(this,5,2,"numToReturn: "+numtimes);
      for (int t=1 ; t<=numtimes ;t++)
      {
        toReturn[numtimes-t] = list.get(list.size()-t);
      }
      return toReturn;
  }
 
  public void setListener(ResultListener resultListener) 
  { 
  	// Only one listener is held; a new one replaces the previous.
  	this.listener = resultListener;
  }
 
  /**
   * The bundle carries the boolean array under "available", the requested range under "start" and
   * "ende", and the region and product ids. A missing array marks the server unreachable and
   * changes nothing else. Otherwise the server is marked reachable before any visibility is set
   * below.
   */
  public void applyAvailableBundle(Bundle bundle)
  {
	ArrayList<ProductImage> arrayList = new ArrayList<ProductImage>();
    boolean[][][] tmpAvailable = (boolean[][][])(bundle.getSerializable("available"));
    if (tmpAvailable == null)
    {
      this.onServerUnreachable();
      return;
    }
    this.onServerReachable();
    long requestStart = bundle.getLong("start");
    long requestEnd = bundle.getLong("ende");
    
    String regionId=bundle.getString("regionQueryString");
    String productId=bundle.getString("productQueryString");
    Region region = Region.findById(regionId);
    Product product = Product.findById(productId);

    int r;
    int[] regionIndices;
    int p;
    int[] productIndices;
    // An unknown region or product leaves both index arrays empty, so no slot changes, though the
    // grid is still rolled and publishImages receives an empty list.
    if ((region != null) && product != null)// request for selected product , region only
    {
      regionIndices = new int[]{region.index};
      productIndices = new int[]{product.index};
    }
    else  // nothing to apply
    {
      regionIndices = new int[]{};
      productIndices = new int[]{};
    }

    int endIndex;
    // Rolling over to requestEnd first makes endIndex numSlots - 1 (less for a late result), and
    // startIndex counts back from it. Example: a 30-min request gives startIndex 65.
    this.rollOver(requestEnd);
    
    int startIndex = dateToIndex(new Date(requestStart));                        		
    endIndex = dateToIndex(new Date(requestEnd));                        		
    	      
    MainActivity.log(this,5,10,"startInd = "+startIndex+"endInd = "+endIndex);  
    
    MainActivity.log(this,5,5, "numTimes = "+tmpAvailable[0][0].length+ "numProducts = "+tmpAvailable[0].length+"numRegions"+tmpAvailable.length);  
	
    // tmpAvailable is indexed by position in regionIndices and productIndices and by offset from
    // startIndex, not by the grid indices.
    for (r=0; r<regionIndices.length;r++)
    {
      for (p=0;p<productIndices.length;p++)
      {
    	int region_cnt = regionIndices[r];
    	int channel_cnt = productIndices[p];
        for (int t=Math.max(0, -startIndex); t<=endIndex-startIndex;t++) // slots older than the grid are skipped
        {
	     	// look for images that became available
	       	if (!available[region_cnt][channel_cnt][startIndex+t] && tmpAvailable[r][p][t] ) 
	       	{
	       		// create the image if it does not exist yet
	       		if (images[region_cnt][channel_cnt][startIndex+t] == null)
		       	{
	       			// This lookup needs Region.getAll() and Product.getAll() ordered by index.
	       			// createImage still reads the old false flag here, so the new image starts
	       			// hidden until the setVisible below.
	       			images[region_cnt][channel_cnt][startIndex+t] = createImage(Region.getAll()[region_cnt], Product.getAll()[channel_cnt], startIndex+t);
		       	}
	          	// Only slots that changed from unavailable to available are collected for
	          	// publishing.
	          	arrayList.add(images[region_cnt][channel_cnt][startIndex+t]);
	       	}
        	// A slot now reported unavailable is cleared as well; its image stays in the grid and
        	// is hidden below.
        	available[region_cnt][channel_cnt][startIndex+t] = tmpAvailable[r][p][t];
        	loaded[region_cnt][channel_cnt][startIndex+t]=true;
        	if (images[region_cnt][channel_cnt][startIndex+t]!=null)
        	{
        		images[region_cnt][channel_cnt][startIndex+t].setVisible(tmpAvailable[r][p][t] && serverReachable); 
        	}
        }

      // Logs the updated row as 1s and 0s.
      MainActivity.log(this,5,5, describeAvailability(available, region_cnt, channel_cnt));
      }
    }
    this.publishImages(arrayList);
  }

  /**
   * Renders one availability row as 0/1 digits followed by region and product details; regions and
   * products must already be set.
   */
  public String describeAvailability(boolean[][][] myAvailable, int region_cnt, int channel_cnt)
  {
	  String desc = Arrays.toString(myAvailable[region_cnt][channel_cnt])+" region: "+regions[region_cnt].displayName+" "+regions[region_cnt].index+" "+regions[region_cnt].id+" product: "+products[channel_cnt].title+" "+products[channel_cnt].index+" "+products[channel_cnt].id;
	  return desc.replace("true","1").replace("false","0");
  }
  
  @Override
  public void onProgress(int pcnt)
  {
  }

  @Override
  public void onError() 
  {
	// A failed operation is treated as loss of the server.
	this.onServerUnreachable();
  }

  @Override
  public void onDone()
  {
 	// Each completion starts a new availability check.
 	this.startAvailabilityCheck();
  }

  @Override
  public void onFinished() {
  }


  /**
   * Requests a check for the region and product saved in prefs, with MainActivity's request URL
   * and numSlots as the number of times. prefs is set in onCreate, so that must have run first. On
   * Android 8.0 and later the service is started as a foreground service, which must then call
   * startForeground promptly.
   */
  public void startAvailabilityCheck()
  {
      Intent availableIntent = new Intent(this, AvailabillityCheckService.class);                          
      availableIntent.setAction("start_with_product");
      String region = prefs.getString(MainActivity.regionKey,"");
      String product =  prefs.getString(MainActivity.productKey, "");
      availableIntent.putExtra("productQueryString",product);
      availableIntent.putExtra("regionQueryString",region);
      availableIntent.putExtra("UrlString", MainActivity.allImagesUrl+MainActivity.buildRequestQuery());
      availableIntent.putExtra("numTimes", numSlots);

	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
	{
		ImageAdmin.this.startForegroundService(availableIntent);
	}
	else
	{
		ImageAdmin.this.startService(availableIntent);
	}
  }
 
  /**
   * Beyond the newest slot, getImage folds the index back into the grid, so stepping past the end
   * yields a slot at the end again.
   */
  public ProductImage getNextImage(ProductImage cur)
  {
    int step_multiples = this.getStepCount(cur.getRegion(), cur.getChannel());
    int currentIndex = dateToIndexAligned(cur.getCaptureDate(), step_multiples);
    return getImage(cur.getRegion(), cur.getChannel(), currentIndex);
  }

  /**
   * Walks back in product-sized steps from the product slot before cur's capture date and returns
   * the first slot marked available, creating its image if needed; if none is found it returns cur
   * itself.
   */
  public ProductImage getPreviousImage(ProductImage cur)
  {
    Product product = cur.getChannel();
    Region region = cur.getRegion();
    int step_multiples = this.getStepCount(cur.getRegion(), cur.getChannel());
    int i = dateToIndexFloor(cur.getCaptureDate(), step_multiples);
    
    boolean[] availableArray= available[region.index][product.index];

    for (; i>=0;i-=step_multiples)
    {
    	if (availableArray[i])
        {
          return this.getImage(region, product, i);
	    }
    }
    return cur;
  }

  public boolean isImageAvailable(ProductImage cur)
  {
    // The capture date must map into the grid, or the array access below fails.
    int index = dateToIndex(cur.getCaptureDate());
    Product product = cur.getChannel();
    Region region = cur.getRegion();
    return available[region.index][product.index][index];
  }
  
  public ProductImage getLatestImage(Region region, Product product)
  {
    return getImage(region, product, numSlots - 1);
  }

  /**
   * Falls back to the nearest earlier available slot; with none available it returns the latest
   * image even though it is unavailable.
   */
  public ProductImage getLatestAvailableImage(Region region, Product product)
  {
    ProductImage image = getLatestImage(region, product);
    if (this.isImageAvailable(image))
    {
      return image;
    }
    return this.getPreviousImage(image);
  }
  
  /**
   * Returns -1 when the server is unreachable or no slot is marked available.
   */
  public long getLatestAvailableTime(Region region, Product product)
  {
	if (!serverReachable)
	{
		return -1;
	}
    for (int timeIndex = numSlots - 1; timeIndex>=0;timeIndex--)
    {
      boolean[] availableArray = available[region.index][product.index];
      if (availableArray[timeIndex])
	  {
        return indexToDate(timeIndex).getTime();
	  }
    }      
    return -1;
  }
  
  /**
   * Returns the time of the newest slot whose image exists and has downloaded more than progress
   * percent, or -1; slots without an image are skipped.
   */
  public long getLatestTimeWithProgress(int progress, Region region, Product product)
  {
	    for (int timeIndex = numSlots - 1; timeIndex>=0;timeIndex--)
	    {
          MainActivity.log(this,5,2,"image: "+images[region.index][product.index][timeIndex]);
          if (images[region.index][product.index][timeIndex]!=null)
          {
            MainActivity.log(this,5,2,"progress: "+images[region.index][product.index][timeIndex].getDownloadPercent());
	      if (images[region.index][product.index][timeIndex].getDownloadPercent()>progress)
		  {
	        return indexToDate(timeIndex).getTime();
		  }
	      }
	    }      
	    return -1;
  }

  public boolean isLatestImage(int progress, ProductImage image)
  {
	  return image.getCaptureDate().getTime()==getLatestTimeWithProgress(progress, image.getRegion(), image.getChannel());
  }


/**
 * Set by both the constructor and onCreate.
 */
public static ImageAdmin instance;
	/**
	 * Loaded in onCreate; startAvailabilityCheck reads the selected region and product from it.
	 */
	static SharedPreferences prefs;

	@Override
	public IBinder onBind(Intent intent) 
	{
		MainActivity.log(this,5,5,"called");
		return binder;
	}
 
	@Override
	public void onCreate() 
	{
		// Registers for connection changes and replaces UpdateManager's listeners with this
		// service before rebuildAll runs.
		MainActivity.log(this,5,5, "called");
		ImageAdmin.instance = this;
		prefs = this.getSharedPreferences(getString(R.string.prefs), MODE_PRIVATE);
	    OsManager.addConnectionListener(this);
	    UpdateManager.getInstance().clearListeners();
	    UpdateManager.getInstance().registerListener(this);
	    UpdateManager.getInstance().rebuildAll();
	}
	
	 @Override
	 public void onDestroy() 
	 {
		MainActivity.log(this,5,8, "executed");
		requestQueue.shutdown();
		super.onDestroy();
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) 
	 {
		// Applies an availableBundle extra only after initialize; results that arrive earlier are
		// dropped. START_NOT_STICKY keeps the system from recreating the service to redeliver
		// them.
		MainActivity.log(this,5,8, "received intent = "+intent+" flags = "+flags+" satrtId = "+startId);
		Bundle bundle = intent.getBundleExtra("availableBundle");
		if (initialized)   // no action if not initialized
		{
			this.applyAvailableBundle(bundle);
		}
		return START_NOT_STICKY;
	 }

	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		// Stops the service when the user removes the app's task.
		MainActivity.log(this, 5, 10, "App removed from taskmanager");
		stopSelf();
	}

  /**
   * Builds empty grids of regions × products × numSlots, discarding any earlier images and flags,
   * and aligns rollOverTime to the start of the current step. Example: at 12:07:30 rollOverTime
   * becomes 12:05:00, and the logged first rollover is 12:10:00. It then marks the service
   * initialized and starts the first availability check.
   */
  public void initialize(Region[] regions, Product[] products) 
  {
	  this.products = products;
	  this.regions = regions;
	  numSlots = (21600000/stepMillis); // 6 hours of slots
	  images = new ProductImage[regions.length][products.length][numSlots];
	  available = new boolean[regions.length][products.length][numSlots];
	  loaded = new boolean[regions.length][products.length][numSlots];
	  
	  long now = currentTime();
	  
	  timeOffset = 0;
	  
	  //  Calculate times for rollover in milliseconds
	  rollOverTime = (now/stepMillis+1)*stepMillis-stepMillis;    // spool modulo stepMillis(5min)
      
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		String ds = sdf.format(rollOverTime+stepMillis);
  	  MainActivity.log(this,5,5, "first rollover time = "+ds);  
      
	  this.initialized=true;
	  startAvailabilityCheck();
  }

  public boolean isInitialized()
  {
    return this.initialized;
  }

/**
 * Works on a copy of the stored set of valid subscription regions, because SharedPreferences does
 * not allow changing the set it returns, and adds "base". The loop appends the "_1h_tm" suffix to
 * names in the array, earlier purchase marks are cleared, and the names are marked purchased. When
 * active, initialize rebuilds the grid and starts a check.
 */
@Override
public void onActiveChanged(boolean active) 
{
    SharedPreferences settings= this.getSharedPreferences(getString(R.string.ServerPrefs), MODE_PRIVATE);
    Set<String> emptySet = new HashSet<String>();
    Set<String> products= new HashSet<String>(settings.getStringSet(MainActivity.subscriptionValidRegionsKey,emptySet));
    products.add("base"); 
    String[] productstrings=products.toArray(new String[0]);
    for (int i=0; i<productstrings.length; i++)
    {
    	if (productstrings[i] != "base")
    	{
    		productstrings[i] = productstrings[i]+"_1h_tm";
    	}
    }
    Subscription.clearPurchased();
	Subscription.markPurchased(productstrings, true);
	if (active)
	{
		this.initialize(Region.getAll(),Product.getAll());
	}
}
}

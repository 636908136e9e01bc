/*
 * Shows the detail screen for a product, a space or a special item, with the kind chosen by the
 * type extra. onCreate reads the extras, wires the top bar, the comment box and the bottom buttons
 * for that kind, and then loadBackdrop builds the zoomable header and the grid list and starts two
 * requests: one for the counters and one for the detail. When the detail arrives, setupContainer
 * fills the button bar, header images, price row, content blocks and related products on the UI
 * thread, then hands off to setupComments, which adds a collapsible comment section. The counters
 * live in fields shared by the click handlers and updtStatistics, which redraws them.
 * commentWorking turns away taps on the comment title while a toggle or load is running.
 */
package com.obreto.buy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obreto.buy.adapter.DetailInfoAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.model.Comment;
import com.obreto.buy.model.Detail;
import com.obreto.buy.model.EItemType;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.ActionService;
import com.obreto.buy.service.DetailService;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.util.Utils;
import com.obreto.buy.view.LineHintView;
import com.obreto.buy.view.PullToZoomRecyclerView;
import com.bumptech.glide.Glide;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductDetailActivity extends AppCompatActivity {
    /**
     * Keys a caller puts on the launching Intent. The related-product click handler in
     * setupContainer builds such an Intent itself, with EXTRA_STATISTICS as one comma-separated
     * string.
     */
    public static final String EXTRA_NAME = "Detail_name";
    public static final String EXTRA_IMAGE = "Detail_image";
    public static final String EXTRA_TYPE = "Detail_type";
    public static final String EXTRA_DETAILKEY = "Detail_detailKey";
    public static final String EXTRA_STATISTICS = "Detail_statistics";
    private static final Logger log = LoggerFactory.getLogger (ProductDetailActivity.class);

    private String title, mainImage;
    private int type;
    private String detailKey;
    /**
     * Parsed from EXTRA_STATISTICS in onCreate and overwritten when the statistics request in
     * loadBackdrop succeeds. collection also moves by one on each collect or uncollect tap, and
     * comment is reset to the loaded list size in setupComments.
     */
    private int collection, share, comment, linkClick;

    /**
     * Stays null until DetailService.loadDetail reports success, so the click handlers that read
     * it check for null first.
     */
    private Detail detail = null;
    /**
     * Backing list of the roll pager adapter. setupContainer refills this same object in place so
     * the adapter created in loadBackdrop sees the new images.
     */
    private List<String> rollImage = new ArrayList<> ();
    /**
     * Row map for the price item, shared with the adapter. updtStatistics edits it in place and
     * redraws position mPriceIndex. It stays null when the detail has no price, and then the
     * product case of updtStatistics does nothing.
     */
    private Map<String, Object> mPriceInfo;

    private LayoutInflater inflater;

    private StaticPagerAdapter rollImageAdapter;
    private RollPagerView rollPagerView;
    private PullToZoomRecyclerView zoomRecyclerView = null;
    private DetailInfoAdapter mAdapter = null;
    private ImageView mZoomImage = null;

    private LinearLayout loveBtn, golinkBtn;
    private ImageView loveBtnImg;
    private TextView loveBtnTxt, golinkBtnTxt;

    /**
     * Reset on every path that ends a title toggle: the collapse branch, a failed updtView request
     * and the end of setupComments.
     */
    private AtomicBoolean commentWorking = new AtomicBoolean (false);
    private LinearLayout commentsBar;
    private EditText mEditCommentContent;
    /**
     * Adapter position of the comment title row. It stays -1 until setupComments first runs, and
     * that first run is also the only one that registers the title and comment-row click handlers.
     */
    private int commentTitleIndex = -1;
    /**
     * Holds the title text and "state", where 0 means collapsed and 1 means expanded. The click
     * handler flips it.
     */
    private Map<String, Object> commentTitleInfo;
    /**
     * Filled in place by ActionService.getCommentProduct and read by setupComments. It is null
     * before the first load.
     */
    private List<Comment> commentData = null;
    /**
     * Length of the "回复name: " prefix put into the box by tapping a comment; send needs text
     * longer than this. Back to 0 once the box is cleared.
     */
    private int preLength = 0;
    /**
     * Adapter position of the price row, set when that row is added. -1 means no price row exists.
     */
    private int mPriceIndex = -1;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_product_detail);

        Intent intent = getIntent ();
        title = intent.getStringExtra (EXTRA_NAME);
        mainImage = intent.getStringExtra (EXTRA_IMAGE);
        type = intent.getIntExtra (EXTRA_TYPE, EItemType.ITEM_UNKNOW.toInt ());
        detailKey = intent.getStringExtra (EXTRA_DETAILKEY);
        String statistics = intent.getStringExtra (EXTRA_STATISTICS);
        // The string holds four counts separated by commas, in the order collection, share,
        // comment, link clicks. For example "12,3,5,40" sets collection to 12 and linkClick to 40,
        // and parseInt turns any non-numeric part into 0.
        if (statistics != null) {
            String ss[] = statistics.split (",");
            collection = parseInt (ss[0]);
            share = parseInt (ss[1]);
            comment = parseInt (ss[2]);
            linkClick = parseInt (ss[3]);
        }

        TextView titleView = (TextView) findViewById (R.id.title);
        Utils.applyFont (this, titleView);
        titleView.setText (title);

        View shareButton = findViewById (R.id.my_share);
        shareButton.setVisibility (View.VISIBLE);
        shareButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                log.warn ("分享");
                // Passes the current detail field, which is still null if the load has not
                // succeeded yet.
                ShareSDKUtil.showShare (type, detailKey, detail);
            }
        });
        findViewById (R.id.my_back).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });

        zoomRecyclerView = (PullToZoomRecyclerView) findViewById (R.id.recyclerview);
        inflater = LayoutInflater.from (this);

        mEditCommentContent = (EditText) findViewById (R.id.edit_comment_content);
        findViewById (R.id.send_comment).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                final String s = mEditCommentContent.getText ().toString ().trim ();
                // The text is trimmed before the comparison, so a tapped reply prefix with nothing
                // after it never sends. For example, "回复" plus a two-character name plus ": " sets
                // preLength to 6, the trimmed text is 5 characters long, 5 - 6 is -1, and nothing
                // is sent.
                if (s.length () - preLength > 0) {
                    // The send runs inside the Runnable handed to doEnsureLogined. A non-null
                    // result from commentProduct reloads the comment list through updtView.
                    UserService.doEnsureLogined (new Runnable () {
                        @Override
                        public void run () {
                            UserService.commentProduct (detailKey, s, new ActionService.OnNotifyResult () {
                                @Override
                                public void onResult (String result) {
                                    if (result != null) {
                                        updtView ();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        loveBtn = (LinearLayout) findViewById (R.id.loveBtn);
        loveBtnImg = (ImageView) findViewById (R.id.loveBtnImg);
        loveBtnTxt = (TextView) findViewById (R.id.loveBtnTxt);
        golinkBtn = (LinearLayout) findViewById (R.id.golinkBtn);
        golinkBtnTxt = (TextView) findViewById (R.id.golinkBtnTxt);

        commentsBar = (LinearLayout) findViewById (R.id.commentsBar);
        Utils.applyFont (this, commentsBar);

        // Draws the counters parsed from the extras before any request returns.
        updtStatistics ();
        // The type decides the bottom bar. Products hide the collect button, and setupContainer
        // may bring it back as a 3D button. Specials relabel the link button for sign-up. Every
        // other type hides the link button and uses the collect button to collect the space.
        if (type == EItemType.ITEM_PRODUCT.toInt ()) {
            loveBtn.setVisibility (View.GONE);
            loveBtnTxt.setTextColor (getResources ().getColor (R.color.tab_selected_text_color));
        } else if (type == EItemType.ITEM_SPECIAL.toInt ()) {
            loveBtn.setVisibility (View.GONE);
            golinkBtnTxt.setText ("报名");
            golinkBtn.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    if (detail != null) {
                        Context context = ProductDetailActivity.this;
                        // Opens the sign-up screen titled with the detail title. It does nothing
                        // until the detail has loaded.
                        Intent intent = new Intent (ProductDetailActivity.this, BaoMingActivity.class);

                        intent.putExtra(BaoMingActivity.EXTRA_TITLE, "报名:" + detail.getTitle());
                        String id = detailKey;
                        if (id != null) {
                            // Only the text after the last dot is sent as the id. With no dot,
                            // lastIndexOf gives -1 and the whole key is kept.
                            id = id.substring(id.lastIndexOf('.') + 1);
                        }
                        intent.putExtra(BaoMingActivity.EXTRA_ID, id);

                        context.startActivity(intent);
                    }
                }
            });
        } else {
            golinkBtn.setVisibility (View.GONE);
            loveBtnTxt.setTextColor (getResources ().getColor (R.color.grey_500));
            loveBtn.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Uncollecting happens at once and lowers the count. Collecting goes through
                    // login, and the check repeats inside the Runnable so that a state which
                    // changed during login is not counted twice.
                    if (UserService.isSpaceCollected (detailKey)) {
                        UserService.uncollectSpace (detailKey);
                        --collection;
                        updtStatistics ();
                    } else {
                        UserService.doEnsureLogined (new Runnable () {
                            @Override
                            public void run () {
                                if (!UserService.isSpaceCollected (detailKey)) {
                                    UserService.collectSpace ();
                                    ++collection;
                                    updtStatistics ();
                                }
                            }
                        });
                    }
                }
            });
        }

        loadBackdrop ();
    }

    /**
     * setupComments reads commentData once this request reports success, so the same list object
     * is handed over. It is cleared first so a reload does not keep the previous rows. On failure
     * setupComments is not called, and the title row takes taps again.
     */
    private void updtView () {
        if (commentData == null) {
            commentData = new ArrayList<> ();
        } else {
            commentData.clear ();
        }
        ActionService.getCommentProduct (detailKey, commentData, new ActionService.OnServerRequestOver () {
            @Override
            public void onOk (boolean bOk) {
                if (bOk)
                    setupComments ();
                else
                    commentWorking.set (false);
            }
        });
    }

    /**
     * Runs on the UI thread after each successful comment load, and once after the detail rows are
     * in place. It empties the input box, resets preLength and hides the keyboard. On the first
     * call it adds the title row, and after that it replaces every row below the title with
     * commentData.
     */
    private void setupComments () {
        runOnUiThread (new Runnable () {
            @Override
            public void run () {

                mEditCommentContent.setText ("");
                preLength = 0;
                mEditCommentContent.clearFocus ();
                InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow (mEditCommentContent.getWindowToken (), 0);

                // On the first run the title index is the item count read just before addValue.
                // The title shows the comment counter that came from the extras or the statistics
                // request.
                if (commentTitleIndex < 0) {
                    commentTitleIndex = mAdapter.getItemCount ();
                    commentTitleInfo = new HashMap<> (2);
                    commentTitleInfo.put ("commentTitle", "评论(" + comment + ")");
                    commentTitleInfo.put ("state", 0);
                    mAdapter.addValue (commentTitleInfo);
                    mAdapter.registerOnItemClickListener (R.layout.detail_comment_title, new DetailInfoAdapter.OnClick () {
                        @Override
                        public int getTarget () {return 0;}

                        @Override
                        public void onClick (DetailInfoAdapter.ViewHolder holder, Object value) {
                            // compareAndSet lets one tap through and drops the rest until the
                            // current expand or collapse finishes.
                            if (commentWorking.compareAndSet (false, true)) {
                                Integer state = (Integer) commentTitleInfo.get ("state");
                                if (state != null) {
                                    // Expanding shows the input bar, starts a load and scrolls the
                                    // title to the top. commentWorking stays set until the
                                    // updtView callback or setupComments clears it.
                                    if (state == 0) {
                                        commentTitleInfo.put ("state", 1);
                                        holder.mImageView.setImageResource (R.drawable.ic_arrow_down2);
                                        commentsBar.setVisibility (View.VISIBLE);
                                        updtView ();
                                        scrollTop (zoomRecyclerView.getPullRootView (), commentTitleIndex);
                                    } else {
                                        commentTitleInfo.put ("state", 0);
                                        holder.mImageView.setImageResource (R.drawable.ic_arrow_right);
                                        // Removes every row after the title. For example, with the
                                        // title at 6 and 10 items, removeValues(7, 3) drops the
                                        // three comment rows.
                                        mAdapter.removeValues (commentTitleIndex + 1, mAdapter.getItemCount () - commentTitleIndex - 1);
                                        commentsBar.setVisibility (View.GONE);
                                        commentWorking.set (false);
                                    }
                                }
                            }
                        }
                    });
                    mAdapter.registerOnItemClickListener (R.layout.detail_comments_list_item, new DetailInfoAdapter.OnClick () {
                        @Override
                        public int getTarget () {return 0;}

                        @Override
                        public void onClick (DetailInfoAdapter.ViewHolder holder, Object value) {
                            Comment comment = (Comment) value;
                            // Tapping a comment fills the box with a reply prefix and puts the
                            // cursor after it. preLength records the prefix length so a send with
                            // nothing typed after it is refused.
                            String s = "回复" + comment.getName () + ": ";
                            preLength = s.length ();
                            mEditCommentContent.setText (s);
                            mEditCommentContent.setSelection (preLength);
                        }
                    });
                }
                // An empty result still clears any rows left from an earlier load, so the list
                // matches what the server returned.
                if (commentData == null || commentData.size () == 0) {
                    if (commentTitleIndex < mAdapter.getItemCount ()) {
                        mAdapter.removeValues (commentTitleIndex + 1, mAdapter.getItemCount () - commentTitleIndex - 1);
                    }
                } else {
                    // The rows below the title are replaced, and the title count becomes the
                    // number of comments actually loaded instead of the server counter.
                    mAdapter.removeValues (commentTitleIndex + 1, mAdapter.getItemCount () - commentTitleIndex - 1);
                    comment = commentData.size ();
                    commentTitleInfo.put ("commentTitle", "评论(" + comment + ")");
                    mAdapter.addValues (commentData);
                    // Redraws the title row so the new count shows. The title map was edited in
                    // place.
                    mAdapter.notifyItemChanged (commentTitleIndex);
                    scrollTop (zoomRecyclerView.getPullRootView (), commentTitleIndex);
                }
                commentWorking.set (false);
            }
        });
    }

    /**
     * Scrolls the list so the row at pos sits at the top. If that row is not laid out, the list
     * first jumps to pos + 1 and looks again, and if the row is still missing nothing scrolls. The
     * distance subtracts the row's top margin and the list's top padding: a row drawn at 420 with
     * margin 8 and padding 16 scrolls by 420 - 8 - 16 = 396.
     */
    private void scrollTop (RecyclerView parentView, int pos) {
        RecyclerView.LayoutManager layoutManager = parentView.getLayoutManager ();
        View view = layoutManager.findViewByPosition (pos);
        if (view == null) {
            layoutManager.scrollToPosition (pos + 1);
            view = layoutManager.findViewByPosition (pos);
            if (view == null)
                return;
        }

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams ();
        int top = layoutManager.getDecoratedTop (view) - params.topMargin;
        int start = layoutManager.getPaddingTop ();
        parentView.smoothScrollBy (0, top - start);
    }

    /**
     * Does nothing while detail is null. Otherwise all view work runs in one UI-thread Runnable,
     * and it ends by calling setupComments directly or after the related products are added.
     */
    private void setupContainer () {
        if (detail != null) {
            runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    View btnBar = findViewById (R.id.btnBar);
                    if (type == EItemType.ITEM_PRODUCT.toInt ()) {
                        // The buy button appears only when the detail has a link URL. Its label
                        // falls back to "立即购买" when the link text is null or blank.
                        String s = detail.getLinkUrl ();
                        if (s != null) {
                            s = detail.getLinkText ();
                            if (s == null || s.trim ().length () == 0) {
                                s = "立即购买";
                            }
                            golinkBtn.setVisibility (View.VISIBLE);
                            golinkBtnTxt.setText (s);
                            golinkBtn.setOnClickListener (new View.OnClickListener () {
                                @Override
                                public void onClick (View v) {
                                    if (detail != null) {
                                        Context context = ProductDetailActivity.this;
                                        Intent intent = new Intent (context, WebActivity.class);
                                        intent.putExtra (WebActivity.EXTRA_TITLE, detail.getTitle ());
                                        intent.putExtra (WebActivity.EXTRA_URL, detail.getLinkUrl ());
                                        context.startActivity (intent);
                                        // The click is reported through ActionService.linkClick
                                        // after the web screen is started.
                                        ActionService.linkClick (detailKey, detail.getLinkUrl ());
                                    }
                                }
                            });
                        }
                        // A 3D URL turns the collect button into a text-only button that opens the
                        // 3D page in WebActivity.
                        if (detail.getLink3DUrl () != null) {
                            loveBtnImg.setVisibility (View.GONE);
                            loveBtnTxt.setText ("3D展示");
                            loveBtn.setVisibility (View.VISIBLE);
                            loveBtn.setOnClickListener (new View.OnClickListener () {
                                @Override
                                public void onClick (View v) {
                                    Context context = ProductDetailActivity.this;
                                    Intent intent = new Intent (context, WebActivity.class);
                                    intent.putExtra (WebActivity.EXTRA_TITLE, detail.getTitle ());
                                    intent.putExtra (WebActivity.EXTRA_URL, detail.getLink3DUrl ());
                                    context.startActivity (intent);
                                }
                            });
                        }
                        // Collect and uncollect for products hang on the price row. Here getTarget
                        // returns R.id.loveIcon, while the other handlers return 0. The repeated
                        // check inside the login Runnable stops a double count, as it does for
                        // spaces.
                        mAdapter.registerOnItemClickListener (R.layout.detail_price_item, new DetailInfoAdapter.OnClick () {
                            @Override
                            public int getTarget () {return R.id.loveIcon;}

                            @Override
                            public void onClick (DetailInfoAdapter.ViewHolder holder, Object value) {
                                if (UserService.isProductCollected (detailKey)) {
                                    UserService.uncollectProduct (detailKey);
                                    --collection;
                                    updtStatistics ();
                                } else {
                                    UserService.doEnsureLogined (new Runnable () {
                                        @Override
                                        public void run () {
                                            if (!UserService.isProductCollected (detailKey)) {
                                                UserService.collectProduct ();
                                                ++collection;
                                                updtStatistics ();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        Utils.applyFont (ProductDetailActivity.this, btnBar);
                        btnBar.setVisibility (View.VISIBLE);
                    } else if (type == EItemType.ITEM_SPECIAL.toInt ()) {
                        // A special item shows the button bar only when isBaoMing is true. Any
                        // type other than product and special always shows it.
                        if (detail.isBaoMing()) {
                            Utils.applyFont (ProductDetailActivity.this, btnBar);
                            findViewById (R.id.btnBar).setVisibility (View.VISIBLE);
                        }
                    } else {
                        Utils.applyFont (ProductDetailActivity.this, btnBar);
                        findViewById (R.id.btnBar).setVisibility (View.VISIBLE);
                    }

                    List<String> rs = detail.getRollImages ();
                    // A single roll image replaces the zoom picture. Two or more switch the header
                    // to the pager, turn pull-to-zoom off and remove the zoom view.
                    if (rs != null && rs.size () > 0) {
                        if (rs.size () == 1) {
                            Glide.with (mZoomImage.getContext ()).load (rs.get (0)).centerCrop ().into (mZoomImage);
                        } else {
                            rollImage.clear ();
                            rollImage.addAll (rs);
                            rollImageAdapter.notifyDataSetChanged ();
                            if (rollImageAdapter.getCount () <= 1)
                                rollPagerView.hideHintView ();
                            zoomRecyclerView.setZoomEnabled (false);
                            zoomRecyclerView.setHeaderView (rollPagerView);
                            zoomRecyclerView.setZoomView (null);
                        }
                    }

                    String s = detail.getPrice ();
                    // The price row is built only when the detail has a price. It carries the
                    // current collection count and collected flag, and mPriceIndex records where
                    // updtStatistics must redraw.
                    if (s != null) {
                        mPriceInfo = new HashMap<> (1);
                        mPriceInfo.put ("price", s);
                        mPriceInfo.put ("loveCnt", String.valueOf (collection));
                        mPriceInfo.put ("title", title);
                        mPriceInfo.put ("subtitle", detail.getSubTitle ());
                        mPriceInfo.put ("isCollected", UserService.isProductCollected (detailKey));
                        mPriceIndex = mAdapter.getContentCount () + 1;
                        mAdapter.addValue (mPriceInfo);
                    }
                    final List<Detail.Content> contents = detail.getContents ();
                    if (contents != null && contents.size () > 0) {
                        // An adapter error on the content blocks is logged, and the related
                        // products and comments are still set up.
                        try {mAdapter.addValues (contents);}
                        catch (Exception e) {log.warn (e.toString (), e);}
                    }

                    // Related products are turned into Items, a statistics request runs for them,
                    // and the callback appends them on the UI thread. setupComments is called
                    // after they are added so the comment title comes after them. With no related
                    // products it is called at once.
                    final List<Detail> products = detail.getProducts ();
                    if (products != null && products.size () > 0) {
                        final List<Item> ls = new ArrayList<> (products.size ());
                        for (Detail dt: products)
                            ls.add (dt.toItem ());
                        ActionService.statistics (ls, new ActionService.OnServerRequestOver () {
                            @Override
                            public void onOk (boolean bOk) {
                                // Runs whatever bOk is, so the related products are added even if
                                // their statistics request fails.
                                runOnUiThread (new Runnable () {
                                    @Override
                                    public void run () {
                                        try {
                                            mAdapter.addValues (ls);
                                            mAdapter.registerOnItemClickListener (R.layout.category_list_item, new DetailInfoAdapter.OnClick () {
                                                @Override
                                                public int getTarget () {return 0;}

                                                @Override
                                                public void onClick (DetailInfoAdapter.ViewHolder holder, Object value) {
                                                    Context context = holder.itemView.getContext ();
                                                    Item item = (Item) value;
                                                    Intent intent = new Intent (context, ProductDetailActivity.class);
                                                    intent.putExtra (EXTRA_NAME, item.getTitle ());
                                                    intent.putExtra (EXTRA_IMAGE, item.getImage ());
                                                    // A related item always opens as a product and
                                                    // passes its own statistics string, so the new
                                                    // screen starts with those counts. setCurentProduct
                                                    // is also given the item.
                                                    intent.putExtra (EXTRA_TYPE, EItemType.ITEM_PRODUCT.toInt ());
                                                    intent.putExtra (EXTRA_DETAILKEY, item.getDetailKey ());
                                                    intent.putExtra (EXTRA_STATISTICS, item.getStatistics ());
                                                    context.startActivity (intent);
                                                    UserService.setCurentProduct (item);
                                                }
                                            });
                                            setupComments ();
                                        } catch (Exception e) {log.warn (e.toString (), e);}
                                    }
                                });
                            }
                        });
                    } else {
                        setupComments ();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The home button closes the screen. Any other item goes to the superclass, which supplies
        // the result.
        boolean handled = true;
        switch (item.getItemId ()) {
            case android.R.id.home:
                finish ();
                break;
            default:
                handled = super.onOptionsItemSelected (item);
                break;
        }
        return handled;
    }

    /**
     * Any parse failure, including a null string, gives 0. For example "7x" gives 0 and "7" gives
     * 7.
     */
    private int parseInt (String s) {
        int i = 0;
        try {
            i = Integer.parseInt (s);
        } catch (Exception ignored) {}
        return i;
    }

    /**
     * Posts to the UI thread because the statistics callbacks and login Runnables can call it.
     * Products update the price row map, spaces update the button count and the heart icon, and
     * specials change nothing.
     */
    private void updtStatistics () {
        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                switch (EItemType.valueOf (type)) {
                case ITEM_PRODUCT:
                    if (mPriceInfo != null) {
                        mPriceInfo.put ("loveCnt", String.valueOf (collection));
                        mPriceInfo.put ("isCollected", UserService.isProductCollected (detailKey));
                        mAdapter.notifyItemChanged (mPriceIndex);
                    }
                    break;
                case ITEM_SPACE:
                    loveBtnTxt.setText (String.valueOf (collection));
                    if (UserService.isSpaceCollected (detailKey)) {
                        loveBtnImg.setImageResource (R.drawable.love2);
                    } else {
                        loveBtnImg.setImageResource (R.drawable.love);
                    }
                    break;
                case ITEM_SPECIAL:
                    break;
                }
            }
        });
    }

    /**
     * Builds the header pager and its adapter, the grid list and the zoom image. It then starts
     * the statistics request and the detail load for the type's URL.
     */
    private void loadBackdrop () {

        rollPagerView = (RollPagerView) inflater.inflate (R.layout.detail_roll_pager, (ViewGroup) findViewById (R.id.detail_root), false);

        // getCount and getView read rollImage directly, so refilling that list and calling
        // notifyDataSetChanged is enough to show new images.
        rollImageAdapter = new StaticPagerAdapter () {
            @Override
            public int getCount () {
                return rollImage.size ();
            }

            @Override
            public View getView (ViewGroup viewGroup, int i) {
                // Each page is a new full-size ImageView loaded through Glide. A load error is
                // logged and the empty view is returned.
                ImageView view = new ImageView (viewGroup.getContext ());
                view.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                try {Glide.with (viewGroup.getContext ()).load (rollImage.get (i)).centerCrop ().into (view);}
                catch (Exception e) {log.warn (e.toString (), e);}
                return view;
            }
        };
        rollPagerView.setHintView (new LineHintView (this));
        rollPagerView.setAnimationDurtion (1200);
        rollPagerView.setAdapter (rollImageAdapter);

        mAdapter = new DetailInfoAdapter (this);
        // The list has two columns. mAdapter.getSpanSize gives each position's span, so a row can
        // take one column or both.
        GridLayoutManager manager = new GridLayoutManager (this, 2);
        manager.setOrientation (GridLayoutManager.VERTICAL);
        manager.setSpanSizeLookup (new GridLayoutManager.SpanSizeLookup () {
            @Override
            public int getSpanSize (int position) {
                return mAdapter.getSpanSize (position);
            }
        });
        zoomRecyclerView.setAdapterAndLayoutManager (mAdapter, manager);
        zoomRecyclerView.setHeaderViewSize (Utils.getHeightByWidth (this, 0, 0, 760, 510));

        // The screen starts in zoom mode, showing the main image from the extras, until
        // setupContainer possibly swaps in the pager.
        mZoomImage = (ImageView) inflater.inflate (R.layout.detail_zoom_view, (ViewGroup) findViewById (R.id.detail_root), false);
        zoomRecyclerView.setZoomEnabled (true);
        zoomRecyclerView.setHeaderView (null);
        zoomRecyclerView.setZoomView (mZoomImage);
        Glide.with (this).load (mainImage).into (mZoomImage);

        if (detailKey != null) {
            String url = null;
            // Each of the three known types has its own URL builder. Any other type leaves url
            // null, so only a warning is logged and no request starts.
            switch (EItemType.valueOf (type)) {
            case ITEM_PRODUCT:
                url = Config.getProductDetailUrl (detailKey);
                break;
            case ITEM_SPACE:
                url = Config.getSpaceDetailUrl (detailKey);
                break;
            case ITEM_SPECIAL:
                url = Config.getSpecialDetailUrl (detailKey);
                break;
            }

            if (url == null) {
                log.warn ("无详情url");
            } else {
                final Item item = new Item (type, detailKey);
                // The statistics request and the detail load run separately and may finish in
                // either order. If the price row is not there yet, updtStatistics skips the
                // product update, and the row later takes the collection count current when it is
                // built.
                ActionService.statistics (item, new ActionService.OnServerRequestOver () {
                    @Override
                    public void onOk (boolean bOk) {
                        if (bOk) {
                            collection = item.getCollection ();
                            share = item.getShare ();
                            comment = item.getComment ();
                            linkClick = item.getLinkClick ();
                            updtStatistics ();
                        }
                    }
                });
                // On success the detail is stored before setupContainer reads it. On error the
                // failure is only logged, and the screen keeps the main image and the counters.
                DetailService.loadDetail (url, new DetailService.DetailCallback () {
                    @Override
                    public void onOk (Detail loaded) {
                        detail = loaded;
                        setupContainer ();
                    }

                    @Override
                    public void onErr (String msg, Exception e) {
                        log.warn (msg, e);
                    }
                });
            }
        } else {
            log.warn ("无detailKey,type:{},title:{}", type, title);
        }
    }
}

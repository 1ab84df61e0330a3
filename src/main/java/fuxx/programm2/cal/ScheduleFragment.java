/*
 * Shows calendar appointments as horizontally paged screens in a Workspace, each page covering one
 * day or one week and holding a vertically scrollable BlocksLayout of BlockViews. reloadBlocks
 * tears down the old pages, builds new ones through setupDay from minDate to maxDate, sorts each
 * block onto a page by start time, then selects the page holding the given date. Paging the
 * workspace calls updateWorkspaceHeader, which moves the vertical scroll listener to the shown
 * page; onScrollChanged then copies that page's offset to all others so times stay aligned.
 * Tapping a block opens a details dialog whose action buttons depend on the block's class name and
 * the foreignCalendar flag.
 */
package fuxx.programm2.cal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fuxx.library.PostQueue;
import fuxx.programm2.R;
import fuxx.programm2.frmPraxis;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleFragment extends Fragment implements ObservableScrollView.OnScrollListener, View.OnClickListener {
    /**
     * Index into mDays of the page whose title is shown; -1 means none yet, and reloadBlocks
     * resets it to -1.
     */
    private int mTitleCurrentDayIndex = -1;
    /**
     * Pages in workspace order, so a Day's index equals its position here and its screen number.
     */
    private final List<Day> mDays = new ArrayList<Day>();
    private View mLeftIndicator;
    private View mRightIndicator;
    private TextView mTitle;
    private Workspace mWorkspace;
    /**
     * Start of the shown page, set by updateWorkspaceHeader; updateNowView and getCurrentDate read
     * it.
     */
    private Date currentDate;
    private CalendarAct.Mode mode;
    /**
     * When true, the block dialog offers only the close button.
     */
    private boolean foreignCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_schedule, null);

        mWorkspace = (Workspace) root.findViewById(R.id.workspace);

        mTitle = (TextView) root.findViewById(R.id.block_title);
        mLeftIndicator = root.findViewById(R.id.indicator_left);
        // Scrolls as soon as the finger goes down and consumes that event; the click listener
        // below gives the same action for clicks that don't arrive through this touch path.
        mLeftIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    mWorkspace.scrollLeft();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mLeftIndicator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mWorkspace.scrollLeft();
            }
        });

        mRightIndicator = root.findViewById(R.id.indicator_right);
        mRightIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    mWorkspace.scrollRight();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mRightIndicator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mWorkspace.scrollRight();
            }
        });

        return root;
    }

    /**
     * Update the workspace title.
     */
    public void updateWorkspaceHeader(int dayIndex) {
        // Repeating the current index does nothing. The old page's scroll listener is dropped
        // first, so at most one page drives onScrollChanged. An out-of-range index returns after
        // that without changing mTitleCurrentDayIndex; with three pages, index 3 stops here.
        if (mTitleCurrentDayIndex != dayIndex) {
            if (mTitleCurrentDayIndex >= 0 && mTitleCurrentDayIndex < mDays.size()) {
                mDays.get(mTitleCurrentDayIndex).scrollView.setOnScrollListener(null);
            }

            if (dayIndex < 0 || dayIndex > mDays.size() - 1) {
                return;
            }
            mTitleCurrentDayIndex = dayIndex;
            Day currentDay = mDays.get(dayIndex);
            currentDay.scrollView.setOnScrollListener(this);

            mTitle.setText(currentDay.label);
            currentDate = new Date(currentDay.timeStart);
            // Left arrow is hidden on the first page and right arrow on the last; with a single
            // page both are hidden.
            mLeftIndicator.setVisibility(dayIndex != 0 ? View.VISIBLE : View.INVISIBLE);
            mRightIndicator.setVisibility(dayIndex >= mDays.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * One workspace page: its views, title label and the time range used for the now marker.
     */
    private class Day {
        private int index = -1;
        private ViewGroup rootView;
        private String label = null;
        private BlocksLayout blocksView;
        private View nowView;
        private long timeStart = -1;
        private long timeEnd = -1;
        private ObservableScrollView scrollView;

        public Day() {

        }
    }

    private void setupDay(LayoutInflater inflater, long timeStart) {
        Day day = new Day();
        day.index = mDays.size();
        day.timeStart = timeStart;
        // Always 86,400,000 ms after the start, in both day and week mode.
        day.timeEnd = timeStart + 24 * 60 * 60 * 1000;

        day.rootView = (ViewGroup) inflater.inflate(R.layout.blocks_content, null);
        day.scrollView = (ObservableScrollView) day.rootView.findViewById(R.id.blocks_scroll);
        day.blocksView = (BlocksLayout) day.rootView.findViewById(R.id.blocks);
        day.nowView = day.rootView.findViewById(R.id.blocks_now);


        day.blocksView.setDrawingCacheEnabled(true);
        day.blocksView.setAlwaysDrawnWithCacheEnabled(true);
        // Seven columns in week view, one in day view; reads mode, so mode must be set before this
        // runs.
        day.blocksView.setColumns((mode == CalendarAct.Mode.DAY_VIEW) ? 1 : 7);


        String label;
        // Changes the process-wide default zone, so this label and every later
        // Calendar.getInstance call, including the page stepping in reloadBlocks, use Berlin time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));

        if (mode == CalendarAct.Mode.DAY_VIEW) {
            SimpleDateFormat df = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.GERMANY);
            label = df.format(new Date(timeStart));
        } else {

            Calendar calEndOfWeek = Calendar.getInstance();
            calEndOfWeek.setTimeInMillis(timeStart);
            // The week label runs from the start to six calendar days later, so a page starting on
            // the 3rd reads from the 3rd to the 9th.
            calEndOfWeek.add(Calendar.DAY_OF_MONTH, 6);

            SimpleDateFormat df = new SimpleDateFormat("dd. MMM", Locale.GERMANY);


            label = String.format("%s – %s", df.format(new Date(timeStart)), df.format(new Date(calEndOfWeek.getTimeInMillis())));
        }

        day.label = label;

        // Adding to the back keeps workspace screen order equal to mDays order.
        mWorkspace.addViewToBack(day.rootView);

        mDays.add(day);
    }


    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    @Override
    public void onClick(final View view) {
        if (view instanceof BlockView) {
            final BlockView blockView = (BlockView) view;

            // Message starts with a start–end line in 24-hour time; optional parts are appended
            // only when non-empty.
            SimpleDateFormat simFormat = new SimpleDateFormat("HH:mm");

            final String title = blockView.getTitle();
            String message = String.format("%s – %s\n", simFormat.format(new Date(blockView.getStartTime())), simFormat.format(new Date(blockView.getEndTime())));

            if (!TextUtils.isEmpty(blockView.getMessage())) {
                message += MessageFormat.format(getActivity().getString(R.string._nachricht_s), blockView.getMessage());
            }
            if (!TextUtils.isEmpty(blockView.getMeetingPlace())) {
                message += MessageFormat.format(getActivity().getString(R.string._treffort_0_), blockView.getMeetingPlace());
            }
            String lessonTypeTranslated;
            try {
                Resources res = getResources();
                // The two arrays are parallel. If the block's type is not among the values,
                // indexOf gives -1 and get throws IndexOutOfBoundsException, which leaves the type
                // line out.
                List<String> lessonTypeValues = Arrays.asList(res.getStringArray(R.array.lessonTypeValues));
                List<String> lessonTypeNames = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.lessonTypeNames)));

                lessonTypeTranslated = lessonTypeNames.get(lessonTypeValues.indexOf(blockView.getLessonType()));
            } catch (IndexOutOfBoundsException e) {
                lessonTypeTranslated = null;
            }
            if (lessonTypeTranslated != null) {
                message += MessageFormat.format(getActivity().getString(R.string._art_0_), lessonTypeTranslated);
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(message).setNeutralButton(R.string.btn_close, null);
            final String className = blockView.getClassName();

            // Blocks of class "sonstige" and any block in a foreign calendar get only the close
            // button.
            if (!className.equals("sonstige") && !foreignCalendar) {
                alert.setNegativeButton(R.string.l_schen, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Queues a delete request carrying the block id; the host activity's
                        // calendarChangeListener is passed along, so the host must be a
                        // CalendarAct.
                        String formSpec = "kalender_termin_delete.php", postData = String.format("termin_id=%s", blockView.getBlockId());
                        PostQueue.getInstance().postAndSendTask(getActivity(), new PostQueue.PostTask(getString(R.string.kalendar_termin_l_schen), formSpec, postData, null), ((CalendarAct) getActivity()).calendarChangeListener);
                    }
                });

                if (className.equals("fs_unconfirmed") || className.equals("fs")) {
                    DialogInterface.OnClickListener myListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens NewEventAct in confirmation mode prefilled from the block,
                            // with request code 0.
                            Intent intent = new Intent(getActivity(), NewEventAct.class);
                            intent.putExtra("mode", NewEventAct.Mode.CONFIRMATION_MODE);
                            intent.putExtra("startTime", new Date(blockView.getStartTime()));
                            intent.putExtra("endTime", new Date(blockView.getEndTime()));
                            intent.putExtra("studentID", blockView.getStudentID());
                            intent.putExtra("studentName", blockView.getTitle());
                            intent.putExtra("eventID", blockView.getBlockId());
                            intent.putExtra("meetingPlace", blockView.getMeetingPlace());
                            intent.putExtra("carID", blockView.getCarID());
                            startActivityForResult(intent, 0);
                        }
                    };
                    // The dialog has one slot per button kind. For "fs", the neutral "change"
                    // button replaces "close", and the sign button below fills the positive slot.
                    if (className.equals("fs_unconfirmed")) {
                        alert.setPositiveButton(R.string.best_tigen, myListener);
                    } else {
                        alert.setNeutralButton(R.string._ndern, myListener);
                    }
                }

                if (className.equals("fs")) {
                    alert.setPositiveButton(R.string.unterschreiben, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens frmPraxis for the student with a fixed class list; both date
                            // and startTime come from the block's start time.
                            Intent i = new Intent(getActivity(), frmPraxis.class);
                            i.putExtra("stdID", blockView.getStudentID());
                            i.putExtra("stdClass", "B,C,D,Mofa,A,A1,A2,Abes,Aunb,S,M,AM,L,T,B96,BE,CE,C1,C1E,DE,D1,D1E");
                            i.putExtra("stdName", blockView.getTitle());
                            i.putExtra("lessonType", blockView.getLessonType());
                            i.putExtra("date", new Date(blockView.getStartTime()));
                            i.putExtra("startTime", new Date(blockView.getStartTime()));
                            i.putExtra("endTime", new Date(blockView.getEndTime()));
                            i.putExtra("carID", blockView.getCarID());
                            startActivity(i);
                        }
                    });
                }
            }

            // Shown in every case, with whatever buttons the branches above set.
            alert.show();

        }
    }

    /**
     * Update the day corresponding to the current date.
     *
     * @return true if a day containing the current date was found and scrolled to.
     */
    private boolean updateNowView(boolean scrollTo) {
        // Uses the field currentDate, not the clock. Both range ends are inclusive, and when
        // several pages match, the last one in the list keeps the marker role.
        long now = currentDate.getTime();

        Day dayNow = null;
        for (Day day : mDays) {
            if (now >= day.timeStart && now <= day.timeEnd) {
                day.nowView.setVisibility(View.VISIBLE);
                dayNow = day;
            } else {
                day.nowView.setVisibility(View.GONE);
            }
        }

        if (dayNow != null && scrollTo) {
            mWorkspace.setCurrentScreenNow(dayNow.index, true);
            // Asks for a zero-size rectangle at half the scroll view's height, relative to the
            // marker, to bring the marker into view immediately.
            int now_top = dayNow.scrollView.getHeight() / 2;
            dayNow.nowView.requestRectangleOnScreen(new Rect(0, now_top, 0, now_top), true);
            dayNow.blocksView.requestLayout();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView view) {
        // Only the shown page has this listener, so its offset is copied to every other page;
        // those pages have no listener, so the copies do not call back in here.
        int y = view.getScrollY();
        for (Day day : mDays) {
            if (day.scrollView != view) {
                day.scrollView.scrollTo(0, y);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items of its own; every selection goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void reloadBlocks(List<BlockView> blockList, long minDate, long maxDate, Date currentDate, CalendarAct.Mode mode) {
        int dayInd = 0;
        for (Day d : mDays) {
            // One workspace removal per old page. With five pages and page 2 shown, pages 0 and 1
            // are taken from the front and pages 2 to 4 from the back.
            d.blocksView.removeAllBlocks();
            // mTitleCurrentDayIndex is read here before it is reset below. Pages before the shown
            // one come off the front and the rest off the back, one removal per page.
            if (dayInd++ < mTitleCurrentDayIndex) {
                mWorkspace.removeViewFromFront();
            } else {
                mWorkspace.removeViewFromBack();
            }
        }
        mDays.clear();
        mTitleCurrentDayIndex = -1;
        // Stored before setupDay runs, since setupDay reads it for columns and label.
        this.mode = mode;
        // The header layout is hidden in day view and shown in week view.
        if (getActivity() != null && getActivity().findViewById(R.id.headerLayout) != null)
            getActivity().findViewById(R.id.headerLayout).setVisibility((mode == CalendarAct.Mode.DAY_VIEW) ? View.GONE : View.VISIBLE);

        int numDays;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(minDate);
        if (mode == CalendarAct.Mode.DAY_VIEW) {
            numDays = 1;
        } else {
            numDays = 7;
        }
        // Pages start at minDate and step by 1 or 7 calendar days while the start is before
        // maxDate; in week mode, a maxDate 14 days after minDate gives two pages.
        while (cal.getTimeInMillis() < maxDate) {
            setupDay(getLayoutInflater(null), cal.getTimeInMillis());
            cal.add(Calendar.DAY_OF_MONTH, numDays);
        }
        // Assign each block to the last page that starts before it
        for (BlockView block : blockList) {
            Day day = null;
            // With pages starting on days 0, 7 and 14, a block on day 9 fails at i = 0 (9 < 7 is
            // false) and matches at i = 1 (9 < 14), landing on page 1; blocks before the first
            // page go to page 0.
            for (int i = 0; i < mDays.size() - 1; i++) {
                if (block.getStartTime() < mDays.get(i + 1).timeStart) {
                    day = mDays.get(i);
                    break;
                }
            }
            // Blocks at or after the last page's start, and all blocks when there is one page, go
            // to the last page; with no pages the block is dropped.
            if (day == null && mDays.size() > 0) {
                day = mDays.get(mDays.size() - 1);
            }
            if (day != null) {

                // Each placed block reports taps to this fragment's onClick.
                block.setOnClickListener(this);
                day.blocksView.addBlock(block);
            }

        }
        int ind = 0;
        // This currentDate is the parameter, not the field. The same rule as for blocks picks the
        // page: the first page whose successor starts after now, else the last; a date before the
        // first page gives 0.
        long now = currentDate.getTime();
        for (int i = 0; i < mDays.size(); i++) {
            if (i == mDays.size() - 1 || now < mDays.get(i + 1).timeStart) {
                ind = i;
                break;
            }
        }
        // Runs before updateNowView, because it sets the field currentDate to the chosen page's
        // start, which updateNowView then reads.
        updateWorkspaceHeader(ind);
        updateNowView(true);

        mWorkspace.setOnScrollListener(new Workspace.OnScrollListener() {
            @Override
            public void onScroll(float screenFraction) {
                // Rounds the fractional screen position to a page index, so 1.6 shows page 2's
                // title.
                updateWorkspaceHeader(Math.round(screenFraction));
            }
        }, false);
    }

    /**
     * Start of the shown page, not necessarily the date passed to reloadBlocks.
     */
    public Date getCurrentDate() {
        return currentDate;
    }

    public void setForeignCalendar(boolean b) {
        foreignCalendar = b;
    }
}

/*
 * Runs a form for posting a social event: a subject, start and end date-times, city, location, an
 * optional sign-up limit, spending and details, and up to nine images. Text watchers on the five
 * required fields re-run updateSubmitState, which enables the toolbar's right button once all five
 * are non-blank. The date and time pickers write the chosen moment into int fields that
 * checkStartTime, checkEndTime and submitEvent read back. The city returns from another activity
 * under request code 3, and images under codes 1 and 2. submitEvent builds a TiSocialContent,
 * posts it through SocialWorker, and handles the answer on the handler's thread to report it,
 * broadcast it and finish.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.foamtrace.photopicker.intent.PhotoPreviewIntent;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.Calendar;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.GridViewAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.TiToolbar;

/**
 * Serves as its own click listener for the time rows, the time fields, the city field and the
 * red-envelope button, and onClick tells them apart by view id.
 */
public class SocialPostEventActivity extends SwipeBackActivity implements View.OnClickListener{
    /**
     * Created in onCreate, so posted runnables run on the thread that created the activity's
     * views.
     */
    private Handler handler;
    private TiToolbar toolbar;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;

    private EditText subjectEdit;
    private EditText startTimeEdit;
    /**
     * Snapshot of the current time, taken again each time a picker opens, which supplies the
     * dialogs' initial values.
     */
    private Calendar calendar;
    private TimePickerDialog startTimeDialog;
    /**
     * The start fields are written only in the time dialog's callback and stay zero until the
     * first pick. The month is zero-based as DatePicker reports it, so 0 means January.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;
    private DatePickerDialog startDateDialog;
    private EditText endTimeEdit;
    private TimePickerDialog endTimeDialog;
    private DatePickerDialog endDateDialog;
    /**
     * End counterparts of the start fields, filled the same way by the end picker.
     */
    private int endYear;
    private int endMonth;
    private int endDay;
    private int endHour;
    private int endMinute;
    private EditText cityEdit;
    private EditText locationEdit;
    private EditText maxSignUpEdit;
    private EditText spendingEdit;
    private EditText detailsEdit;
    private MyGridView imageGrid;
    /**
     * Image paths shown in the grid. Each picker or preview result replaces the whole list, and
     * submitEvent sends this list as the event's images.
     */
    private ArrayList<String> selectedPaths;
    private GridViewAdapter imageAdapter;
    /**
     * Set when a post starts and cleared when its callback is handled, so extra taps on the
     * toolbar do nothing in between.
     */
    private boolean isSubmitting;
    private Button redEnvelopeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(10);
        setContentView(R.layout.activity_add_event);
        handler=new Handler();
        // The list must exist before initFindView, because the adapter receives it there.
        selectedPaths = new ArrayList<>();
        // Views are looked up before initListener attaches listeners to them.
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.addevent_act_toolbar);
        redEnvelopeButton=(Button)findViewById(R.id.btn_addevent_redenvelope);
        startTimeLayout = (RelativeLayout) findViewById(R.id.starttime_layout);
        endTimeLayout = (RelativeLayout) findViewById(R.id.endtime_layout);
        subjectEdit = (EditText) findViewById(R.id.et_addevent_subject);
        startTimeEdit = (EditText) findViewById(R.id.et_addevent_starttime);
        endTimeEdit = (EditText) findViewById(R.id.et_addevent_endtime);
        cityEdit = (EditText) findViewById(R.id.et_addevent_city);
        locationEdit = (EditText) findViewById(R.id.et_addevent_location);
        maxSignUpEdit = (EditText) findViewById(R.id.et_addevent_maxsignup);
        spendingEdit = (EditText) findViewById(R.id.et_addevent_spending);
        detailsEdit = (EditText) findViewById(R.id.et_addevent_details);

        // The right text view starts disabled, and updateSubmitState turns it on once the required
        // fields are filled.
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setRightEnabled(false);

        imageGrid = (MyGridView) findViewById(R.id.btn_addevent_addimage);
        imageGrid.setVisibility(View.VISIBLE);
        imageAdapter = new GridViewAdapter();
        imageAdapter.setOnDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete view carries an image path as its tag, and that path is removed from
                // the adapter's data before the grid redraws.
                imageAdapter.delete((String)v.getTag());
                imageAdapter.notifyDataSetChanged();
            }
        });
        imageGrid.setAdapter(imageAdapter);
        imageAdapter.setDataToAdapter(selectedPaths);
    }

    private void showStartPicker() {
        // A fresh instance makes both dialogs open on the current date and time rather than on the
        // previous pick.
        calendar=Calendar.getInstance();
        // The time dialog is built first because the date dialog's callback shows it. The final
        // true selects 24-hour mode.
        startTimeDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // The picked date is stored only now, with the time, so cancelling the
                        // time dialog leaves the date fields matching the shown text.
                        startYear= startDateDialog.getDatePicker().getYear();
                        startMonth= startDateDialog.getDatePicker().getMonth();
                        startDay= startDateDialog.getDatePicker().getDayOfMonth();
                        startHour= hourOfDay;
                        startMinute= minute;
                        // Example: 5 June at 9:07 is stored as month 5, so the format string
                        // receives "6", "5", "09" and "07".
                        Object[] times={startMonth + 1 + ""
                                ,startDay + ""
                                ,padTwoDigits(startHour)
                                ,padTwoDigits(startMinute)};
                        startTimeEdit.setText(String.format(getString(R.string.addeventtime), times));
                        // The check may clear the text just set if the moment is not in the future
                        // or clashes with the end time.
                        checkStartTime();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar
                .get(Calendar.MINUTE), true);

        // The date dialog opens first, and choosing a date chains into the time dialog.
        startDateDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // The date stays in the date dialog until a time is chosen.
                        startTimeDialog.show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        startDateDialog.show();
    }

    /**
     * Zero-pads one-digit values: 7 gives "07" and 12 gives "12".
     */
    private String padTwoDigits(int time) {
        return time<10?"0"+time:time+"";
    }

    private void showEndPicker() {
        calendar=Calendar.getInstance();
        endTimeDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // Reads the date from the end date dialog, as the start picker does, so a
                        // cancelled time choice leaves the previous end values in place.
                        endYear= endDateDialog.getDatePicker().getYear();
                        endMonth= endDateDialog.getDatePicker().getMonth();
                        endDay= endDateDialog.getDatePicker().getDayOfMonth();
                        endHour= hourOfDay;
                        endMinute= minute;
                        Object[] times={endMonth + 1 + ""
                                ,endDay + ""
                                ,padTwoDigits(endHour)
                                ,padTwoDigits(endMinute)};
                        endTimeEdit.setText(String.format(getString(R.string.addeventtime), times));
                        // Validates the end moment against now and against the start moment.
                        checkEndTime();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar
                .get(Calendar.MINUTE), true);

        endDateDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        endTimeDialog.show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        endDateDialog.show();
    }



    private void initListener() {
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A click at the position equal to the number of paths is the add-image cell. With
                // three images, positions 0 to 2 open the preview and position 3 opens the picker.
                if(i==imageAdapter.getPaths().size()){
                    PhotoPickerIntent intent = new PhotoPickerIntent(SocialPostEventActivity.this);
                    intent.setSelectModel(SelectModel.MULTI);
                    intent.setShowCarema(true);
                    // The current selection is passed in so the picker starts with it checked, and
                    // the total across picks is capped at nine.
                    intent.setSelectedPaths(imageAdapter.getPaths());
                    intent.setMaxTotal(9);
                    startActivityForResult(intent, 1);

                }else{
                    // Opens the preview on the clicked image. Its result under request code 2
                    // replaces the path list.
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(SocialPostEventActivity.this);
                    intent.setCurrentItem(i);
                    intent.setPhotoPaths(imageAdapter.getPaths());
                    startActivityForResult(intent, 2);

                }
            }
        });

        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitEvent();
            }
        });
        redEnvelopeButton.setOnClickListener(this);

        // The row and its edit text open the same picker, so a tap anywhere on the row works.
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        startTimeEdit.setOnClickListener(this);
        endTimeEdit.setOnClickListener(this);
        cityEdit.setOnClickListener(this);
        // Only the five required fields are watched. The sign-up limit, spending and details do
        // not affect the submit button.
        subjectEdit.addTextChangedListener(textWatcher);
        startTimeEdit.addTextChangedListener(textWatcher);
        endTimeEdit.addTextChangedListener(textWatcher);
        cityEdit.addTextChangedListener(textWatcher);
        locationEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Only onTextChanged acts, re-evaluating the submit button on every edit, including
     * programmatic setText calls from the time checks.
     */
    private TextWatcher textWatcher= new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void loadData() {

    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()){
            case R.id.starttime_layout:
            case R.id.et_addevent_starttime:
                showStartPicker();
                break;
            case R.id.endtime_layout:
            case R.id.et_addevent_endtime:
                showEndPicker();
                break;
            case R.id.et_addevent_city:
                // Opens a region chooser. Its answer comes back in onActivityResult under request
                // code 3.
                Intent i = new Intent(view.getContext(),PersonSetDetailsdownActivity.class);
                i.putExtra("title","选择地区");
                startActivityForResult(i, 3);
                break;
            case R.id.btn_addevent_redenvelope:
                redEnvelopeButton.setEnabled(true);
                // Started without a result, so nothing from that screen reaches this form.
                Intent intent=new Intent(this,RedEnvelopeActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, which leaves the images and city unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The picker's list under "select_result" replaces both this activity's list
                    // and the adapter's data.
                    selectedPaths = data.getStringArrayListExtra("select_result");
                    imageAdapter.setDataToAdapter(selectedPaths);
                    imageAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    selectedPaths = data.getStringArrayListExtra("preview_result");
                    imageAdapter.setDataToAdapter(selectedPaths);
                    imageAdapter.notifyDataSetChanged();
                    break;
                case 3:
                {
                    // The chosen region arrives under "KEY_SET_CONTENT" and fills the city field.
                    cityEdit.setText(data.getStringExtra("KEY_SET_CONTENT"));
                    // Focus then moves to the location field and the soft keyboard is toggled, so
                    // typing can go straight on.
                    locationEdit.setFocusable(true);
                    locationEdit.setFocusableInTouchMode(true);
                    locationEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager)locationEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                    // Runs the submit-state check again after the city text changes.
                    updateSubmitState();
                }
            }
        }
    }

    /**
     * Collects the form into a TiSocialContent and posts it. It returns early without posting when
     * the start moment is not in the future or the sign-up limit does not parse.
     */
    private void submitEvent() {
        if(!isSubmitting)//防止多次点击
        {        TiSocialContent content = new TiSocialContent();
            TiSocialContentEvent tempEvent = new TiSocialContentEvent();
            content.event = tempEvent;
            content.contentType = 16;
            content.socialType = 3;
            // The sender id is taken from the logged-in user's LoginInfo.
            content.setFromId(LoginInfo.getInstance().userId);


            tempEvent.subject = subjectEdit.getText().toString();
            tempEvent.city = cityEdit.getText().toString();
            tempEvent.location = locationEdit.getText().toString();
            Calendar startC = Calendar.getInstance();
            // Calendar.set leaves the seconds and milliseconds at their current values. So a start
            // picked for 10:00, submitted at 10:00:30, is not after now and is refused.
            startC.set(startYear, startMonth, startDay, startHour, startMinute);
            if(startC.getTimeInMillis()<= System.currentTimeMillis())
            {
                // Clears the start text and shows a toast, which also disables the submit button
                // through the watcher.
                checkStartTime();
                return;
            }
            Calendar endC = Calendar.getInstance();
            endC.set(endYear, endMonth, endDay, endHour, endMinute);
            // Both moments are sent as epoch milliseconds. The end moment is not compared with the
            // start moment here.
            tempEvent.startDate = startC.getTimeInMillis();
            tempEvent.endDate = endC.getTimeInMillis();
            // The optional fields are only set when non-blank. The sign-up limit is parsed as an
            // integer, spaces around it allowed. Text that is not one, or a number too large for an
            // int, is reported and nothing is posted.
            if (maxSignUpEdit.getText() != null && !maxSignUpEdit.getText().toString().trim().equals("")) {
                try {
                    tempEvent.maxSignUp = Integer.valueOf(maxSignUpEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    HuiyouApplication.getInstance().shortToast("请设置正确的人数上限");
                    return;
                }
            }
            if (spendingEdit.getText() != null && !spendingEdit.getText().toString().trim().equals(""))
                tempEvent.spending = spendingEdit.getText().toString();
            if (detailsEdit.getText() != null && !detailsEdit.getText().toString().trim().equals(""))
                tempEvent.details = detailsEdit.getText().toString();
            tempEvent.imgList = selectedPaths;
            // The flag and the disabled button are set before the request goes out, so a second
            // tap cannot start another post.
            isSubmitting=true;
            toolbar.setRightEnabled(false);
            final ProgressDialog _sendDialog = new ProgressDialog(this);
            _sendDialog.setMessage("发布中...");
            _sendDialog.setCanceledOnTouchOutside(false);
            // The dialog can be dismissed with back, but isSubmitting stays true until the
            // callback is handled.
            _sendDialog.setCancelable(true);
            _sendDialog.show();
            SocialWorker.postEvent(content, new TiCallback() {
                @Override
                public void process(final Object o) {
                    final TiSocialContent content = (TiSocialContent) o;
                    // The result is handled through the handler, so the toasts, view updates and
                    // finish run on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Success means the returned content exists and has a positive
                            // contentId. Anything else, including null, counts as failure and the
                            // form stays open.
                            if (content != null && content.contentId > 0) {
                                HuiyouApplication.getInstance().shortToast("活动发布成功! ");
                                // The posted content is kept on the application object as
                                // lastContent.
                                HuiyouApplication.getInstance().lastContent = content;

                                TiMessage msg=new TiMessage((byte) 3);
                                msg.addHeader(TiHeaderType.Type, TiSocialType.SOCIALEVENT);
                                // Sends a local SOCIAL_CONTENT_UPDATE broadcast whose Type header
                                // is SOCIALEVENT.
                                TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                                finish();
                            } else {
                                HuiyouApplication.getInstance().shortToast("活动发布失败,请重试!");
                            }
                            // Runs on both branches, so after a failure the user can submit again.
                            isSubmitting=false;
                            toolbar.setRightEnabled(true);
                            _sendDialog.dismiss();
                        }
                    });

                }
            });
        }
    }

    /**
     * Disables the button first and enables it again only if the subject, start, end, city and
     * location fields all have non-blank trimmed text. A subject of only spaces counts as empty.
     */
    private void updateSubmitState(){
        toolbar.setRightEnabled(false);

        if(subjectEdit.getText()!=null&&!subjectEdit.getText().toString().trim().equals("")
            &&startTimeEdit.getText()!=null&&!startTimeEdit.getText().toString().trim().equals("")
                &&endTimeEdit.getText()!=null&&!endTimeEdit.getText().toString().trim().equals("")
                &&cityEdit.getText()!=null&&!cityEdit.getText().toString().trim().equals("")
                &&locationEdit.getText()!=null&&!locationEdit.getText().toString().trim().equals(""))
        toolbar.setRightEnabled(true);
    }

    /**
     * 功能:     检查开始时间是否冲突
     */
    private void checkStartTime() {
        // Builds the start moment from the stored fields. Only the displayed text is cleared on
        // failure, and the stored ints keep the rejected values.
        Calendar startC = Calendar.getInstance();
        startC.set(startYear, startMonth, startDay, startHour, startMinute);
        if(startC.getTimeInMillis()<= System.currentTimeMillis())
        {
            startTimeEdit.setText("");
            HuiyouApplication.getInstance().shortToast("请设置正确的活动开始时间");
        }
        else if(endTimeEdit.getText()!=null && !endTimeEdit.getText().toString().trim().equals(""))
        {
            Calendar endC = Calendar.getInstance();
            endC.set(endYear, endMonth, endDay, endHour, endMinute);
            // Equal moments also count as a clash: a start at 10:00 with an end at 10:00 clears
            // the end text.
            if(endC.getTimeInMillis()<=startC.getTimeInMillis())
            {
                endTimeEdit.setText("");
                HuiyouApplication.getInstance().shortToast("请设置正确的活动结束时间");
            }
        }
    }
    /**
     * 功能:     检查结束时间是否冲突
     */
    private void checkEndTime() {
        // Mirrors checkStartTime for a freshly picked end moment. It clears the end if the end is
        // not in the future, or clears the start if the start is not before the end.
        Calendar endC = Calendar.getInstance();
        endC.set(endYear, endMonth, endDay, endHour, endMinute);
        if(endC.getTimeInMillis()<= System.currentTimeMillis())
        {
            endTimeEdit.setText("");
            HuiyouApplication.getInstance().shortToast("请设置正确的活动结束时间");
        }
        else if(startTimeEdit.getText()!=null && !startTimeEdit.getText().toString().trim().equals(""))
        {
            Calendar startC = Calendar.getInstance();
            startC.set(startYear, startMonth, startDay, startHour, startMinute);
            // A clash here clears the start text rather than the end, so the end value just picked
            // is kept.
            if(endC.getTimeInMillis()<=startC.getTimeInMillis())
            {
                startTimeEdit.setText("");
                HuiyouApplication.getInstance().shortToast("请设置正确的活动开始时间");
            }
        }
    }
}

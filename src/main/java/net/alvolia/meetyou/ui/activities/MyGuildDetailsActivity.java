/*
 * Shows one guild's details, deserialised from the "TiGuildInfo" byte extra. It sets the toolbar
 * title and chooses how the membership date line looks based on ComparedDateUtil. Taps on notice
 * or files pass the same serialised guild to their screens. Introduction and the button open
 * GuildIntroductionActivity with a URL built from the guild id and login data.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.ComparedDateUtil;
import net.alvolia.meetyou.utils.Consts;

public class MyGuildDetailsActivity extends SwipeBackActivity implements View.OnClickListener {
    private TextView dateText;
    private TextView noticeText;
    private TextView filesText;
    private TiToolbar toolbar;
    private Button giveUpButton;
    private TextView introductionText;
    private TiGuildInfo guild;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_details);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView(){
        dateText = (TextView)findViewById(R.id.tv_myguild_details_date_content);
        noticeText = (TextView)findViewById(R.id.tv_myguild_details_notice);
        filesText = (TextView)findViewById(R.id.tv_myguild_details_files);
        giveUpButton = (Button)findViewById(R.id.btn_myguild_details_giveup);
        toolbar = (TiToolbar)findViewById(R.id.tiToolbar);
        introductionText = (TextView)findViewById(R.id.tv_myguild_details_introduction);
    }
    private void initListener(){
        noticeText.setOnClickListener(this);
        filesText.setOnClickListener(this);
        giveUpButton.setOnClickListener(this);
        introductionText.setOnClickListener(this);
    }
    private void loadData(){
        // The extra must be present, as written by MyGuildActivity or openActivityWithGuild,
        // because guild is dereferenced immediately afterwards.
        guild = TiObjectConverter.getObject(TiGuildInfo.class,getIntent().getByteArrayExtra("TiGuildInfo"));
        toolbar.setMidTitle(guild.guildName);

        //判断是否过期
        Boolean result= ComparedDateUtil.isExpiredDate(guild.expireDate);
        // A true result shows the expiry date as "yyyy年M月d日" in small grey 12sp text. Otherwise
        // the date is replaced by a fee-expired notice in larger red 13sp text.
        if(result){
            String strDate = TiDateFormatter.format(guild.expireDate,"yyyy年M月d日");
            dateText.setTextColor(ContextCompat.getColor(this, R.color.text2_color));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            dateText.setText(strDate);
        }else {
            String strDate="会费已过期,请及时缴费";
            dateText.setText(strDate);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            dateText.setTextColor(ContextCompat.getColor(this, R.color.red_toolbar));
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_left_cancel:
                this.finish();
                break;
            case R.id.tv_myguild_details_notice:
                openActivityWithGuild(MyGuildNoticeActivity.class);
                break;
            case R.id.tv_myguild_details_files:
                openActivityWithGuild(MyGuildFilesActivity.class);
                break;
            case R.id.tv_myguild_details_introduction:
                // Query parameters are appended straight onto the base URL with no separator
                // added, so the base supplies any "?" or "&". For example, guild 42 and user 1001
                // give base + "guildid=42&userid=1001&isjoin=true".
                String _URLI= Consts.GUILD_INTRODUCTION_URL;
                String  _GUILDID = String.valueOf(guild.getId());
                long _UESERID= LoginInfo.getInstance().userInfo.getId();;
                Intent intentI=new Intent(MyGuildDetailsActivity.this, GuildIntroductionActivity.class);
                intentI.putExtra("_URL",_URLI+"guildid="+_GUILDID+"&userid="+_UESERID+"&isjoin="+true);
                // The guild also travels as serialised bytes under "isShared", alongside the URL.
                intentI.putExtra("isShared", TiObjectConverter.getBytes(guild));
                startActivity(intentI);
                break;
            case R.id.btn_myguild_details_giveup:
                // This branch builds a payment URL from the guild id and the logged-in mobile
                // number. Unlike the introduction branch, it passes no guild bytes.
                String _URLG= Consts.PAYMENT_MONEY_URL;
                String  _guildID = String.valueOf(guild.getId());
                long  _MOBILENOG = LoginInfo.getInstance().mobileNo;
                Intent i=new Intent( v.getContext(), GuildIntroductionActivity.class);
                i.putExtra("_URL",_URLG+"guildid="+_guildID+"&mobileno="+_MOBILENOG);
                startActivity(i);
                break;
        }
    }
    /**
     * It uses the same "TiGuildInfo" key and converter as this screen's own input, so the target
     * can decode the guild the same way.
     */
    private void openActivityWithGuild(Class activityClass){
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("TiGuildInfo", TiObjectConverter.getBytes(guild));
        this.startActivity(intent);
    }
}

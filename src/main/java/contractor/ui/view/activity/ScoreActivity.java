/*
 * Lets the user rate a company after a cargo job with a star rating, strength and weakness
 * checklists in two tabs, and a free-text note, all sent by addScore on submit. The tab fragments
 * pass their picks through ResultCallback into the strengths and weaknesses fields, and the submit
 * handler joins those into one comma string. The intent must carry the extras "companyUserId",
 * "cargoId" and "title". Tapping the company line opens CommentActivity for the same company, and
 * a 201 status in the reply body counts as success and closes the screen.
 */
package contractor.ui.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import contractor.App;
import contractor.data.model.AddScoreAsCargo;
import contractor.hamgaman.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiClient;
import unnamed.ApiService;
import unnamed.AppPreferences;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.ResultCallback;
import unnamed.StrengthFragment;
import unnamed.WeaknessFragment;

public class ScoreActivity extends AppCompatActivity {


    private TabLayout tabLayout;
    private ViewPager viewPager;

    private RatingBar ratingBar;
    private TextView txvTitle, txvName, txvScore;
    private AppCompatButton btnSubmit;
    private EditText edtDesc;
    /**
     * Both lists start empty and are replaced whole by the fragment callbacks, so submitting
     * before any pick sends empty lists.
     */
    private List<String> strengths = new ArrayList<>();
    private List<String> weaknesses = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);

        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);
        ratingBar = findViewById(R.id.ratingBar);
        txvTitle = findViewById(R.id.txv_title);
        txvName = findViewById(R.id.txv_name);
        btnSubmit = findViewById(R.id.btn_submit);
        edtDesc = findViewById(R.id.edt_desc);
        txvScore = findViewById(R.id.txv_score);

        // The company line opens that company's comments.
        txvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ScoreActivity.this, CommentActivity.class).putExtra("companyUserId", getIntent().getExtras().getString("companyUserId")));
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ws collects the weaknesses and st the strengths as comma-joined text. The first
                // item starts the builder so there is no leading comma: [x, y, z] gives "x,y,z".
                StringBuilder ws = new StringBuilder();
                StringBuilder st = new StringBuilder();


                // A callback that passed null is treated here like an empty list.
                if (weaknesses != null && weaknesses.size() > 0) {
                    for (int i = 0; i < weaknesses.size(); i++) {
                        // Checking the builder length rather than i also skips empty items at the
                        // start: ["", "b"] leaves ws empty after the first item, then sets it to
                        // "b", not ",b".
                        if (ws.length() == 0) {
                            ws = new StringBuilder(weaknesses.get(i));
                        } else {
                            ws.append(",").append(weaknesses.get(i));
                        }
                    }

                }


                // Strengths are joined the same way, into st.
                if (strengths != null && strengths.size() > 0) {
                    for (int i = 0; i < strengths.size(); i++) {
                        if (st.length() == 0) {
                            st = new StringBuilder(strengths.get(i));
                        } else {
                            st.append(",").append(strengths.get(i));
                        }
                    }
                }



                // Created for each submit; both callbacks dismiss it.
                ProgressDialog progressDialog = new ProgressDialog(ScoreActivity.this, R.style.progressdialog);
                // requireNonNull throws right away if the dialog has no window, rather than
                // failing inside setLayout.
                Objects.requireNonNull(progressDialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.show();

                // Credentials come from the stored "phone" and "token"; missing values are sent as
                // empty strings.
                ApiService apiService = ApiClient.getClient().create(ApiService.class);
                String clientId = "YOUR_CLIENT_ID";
                String clientSecret = "YOUR_CLIENT_SECRET";
                String userName = AppPreferences.getInstance().getString("phone", "");
                String token = AppPreferences.getInstance().getString("token","");


               // Both lists go in one field, strengths first: "a,b" and "c" give "a,b,c", and with
               // nothing chosen the field is just ",". The rating goes as a float string, so 4
               // stars sends "4.0". The extra keys are case-sensitive: here they are
               // "companyUserId" and "cargoId", as FinishedCargoFragment puts them.
               apiService.addScore(clientId, clientSecret, userName, token, getIntent().getExtras().getString("companyUserId"), getIntent().getExtras().getString("cargoId"), String.valueOf(ratingBar.getRating()), st+","+ws, edtDesc.getText().toString()).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Toast.makeText(ScoreActivity.this, "خطا در برقراری ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {

                        progressDialog.dismiss();

                        // An HTTP success is not enough on its own: the body's status must also be
                        // 201. Any other body status shows the body's response text and keeps the
                        // screen open.
                        if (response.code() == 200 && response.isSuccessful()) {


                            // The raw body is cast to AddScoreAsCargo, so this relies on the
                            // converter having built that type for addScore.
                            if (((AddScoreAsCargo) response.body()).getStatus() == 201) {

                                Toast.makeText(ScoreActivity.this, "امتیاز با موفقیت ثبت گردید.", Toast.LENGTH_SHORT).show();

                                finish();
                            } else {

                                Toast.makeText(ScoreActivity.this, ((AddScoreAsCargo) response.body()).getResponse(), Toast.LENGTH_SHORT).show();

                            }

                        } else if (response.code() == 402) {

                            // 402 here and 404 below show the same message, about a score already
                            // given, plus the code, so the user cannot tell the two apart.
                            Toast.makeText(ScoreActivity.this, " خطا " + response.code() + " شما یکبار قبلا امتیاز ثبت کرده اید.", Toast.LENGTH_SHORT).show();
                        } else if (response.code() == 404) {

                            Toast.makeText(ScoreActivity.this, " خطا " + response.code() + " شما یکبار قبلا امتیاز ثبت کرده اید.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other code, such as 500, shows only the code.
                            Toast.makeText(ScoreActivity.this, "خطا" + response.code(), Toast.LENGTH_SHORT).show();
                        }


                    }
                });


            }
        });

        // The label starts blank and is changed only by the rating listener below.
        txvScore.setText("");



        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // A rating of 0 leaves the label as it was. Half stars are cut down by the cast:
                // 3.5 becomes 3 and shows the 3-star label in the warning color. Ratings 1–2 use
                // the error color, 4–5 use colorPrimary, and 0.5 casts to 0 and falls to default,
                // which blanks the label in black.
                if (v != 0)
                    switch ((int) v) {
                        case 1:
                            txvScore.setText("خیلی بد");
                            txvScore.setTextColor(getResources().getColor(R.color.error));
                            break;
                        case 2:
                            txvScore.setText("بد");
                            txvScore.setTextColor(getResources().getColor(R.color.error));
                            break;
                        case 3:
                            txvScore.setText("معمولی");
                            txvScore.setTextColor(getResources().getColor(R.color.warning));
                            break;
                        case 4:
                            txvScore.setText("خوب");
                            txvScore.setTextColor(getResources().getColor(R.color.colorPrimary));
                            break;
                        case 5:
                            txvScore.setText("عالی");
                            txvScore.setTextColor(getResources().getColor(R.color.colorPrimary));
                            break;
                        default:
                            txvScore.setText("");
                            txvScore.setTextColor(getResources().getColor(R.color.black));
                            break;
                    }
            }
        });

        // All the setup from the adapter to the title runs in one try block. Any exception is only
        // printed, so the tabs or the title can be left unset.
        try {

            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

            // s holds the six strength labels and w the six weakness labels that the fragments
            // show as checklists.
            List<String> s = new ArrayList<>();
            List<String> w = new ArrayList<>();

            s.add("انجام به موقع حمل");
            s.add("معرفی به موقع راننده");
            s.add("ارایه گزارشات مناسب");
            s.add("پاسخگویی به موقع");
            s.add("رفتار و گفتار مناسب");
            s.add("ارایه تخفیف");

            w.add("مطالبه هزینه اضافه تر");
            w.add("آسیب به کالا");
            w.add("عدم تحویل به موقع");
            w.add("عدم ارایه گزارش");
            w.add("عدم پاسخگویی به موقع");
            w.add("رفتار و گفتار نامناسب");

            // The weakness tab is added first (position 0) and the strength tab second (position
            // 1). Each fragment's onResult list replaces the stored list whole.
            adapter.addFragment(new WeaknessFragment(w, new ResultCallback() {
                @Override
                public void onResult(List result) {
                    setWeaknesses(result);
                }
            }), "نقاط ضعف");
            adapter.addFragment(new StrengthFragment(s, new ResultCallback() {
                @Override
                public void onResult(List result) {
                    setStrengths(result);
                }
            }), "نقاط قوت");
            // setupWithViewPager is called before setAdapter. TabLayout listens for the adapter
            // change and builds its tabs from getPageTitle once the adapter is set.
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setAdapter(adapter);
            // The screen opens on position 1, the strengths tab.
            viewPager.setCurrentItem(1);

            // Apply the app font and style to the tab titles.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            // Child 0 of the TabLayout is the strip with one view per tab. Each TextView inside a
            // tab gets 18sp text in colorPrimary, and the tabs exist here only because the adapter
            // was set above.
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(App.tabTypeface);

                        ((TextView) tabViewChild).setTextSize(18);

                        ((TextView) tabViewChild).setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }
            }
            // The title is empty when the "title" extra is absent, but getExtras() itself must not
            // be null.
            txvTitle.setText(getIntent().getExtras().getString("title", ""));
            txvName.setText("امتیاز دهی به  ");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback's own list is stored, not a copy, so if the fragment later changes that list
     * the change is seen at submit.
     */
    private void setWeaknesses(List<String> weaknesses) {
        this.weaknesses = weaknesses;
    }

    private void setStrengths(List<String> strengths) {
        this.strengths = strengths;
    }




    /**
     * A pager adapter over two parallel lists. addFragment appends a page and its title at the
     * same index, so position n maps to the n-th added fragment and title. All pages are added
     * before setAdapter in onCreate.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {


        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // Uses the single-argument FragmentPagerAdapter constructor, which keeps the older
            // behavior of telling fragments their visibility through setUserVisibleHint.
            super(fm);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position throws IndexOutOfBoundsException; getCount keeps the pager
            // within range.
            return fragmentTitleList.get(position);
        }

        @Override
        public Fragment getItem(int position) {


            // The pager calls getItem only when it has no fragment for this position yet. After a
            // restore, the FragmentManager may reuse saved fragments instead of these.
            return fragmentList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);

        }
    }
}

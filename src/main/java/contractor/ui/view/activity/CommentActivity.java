/*
 * Shows the comments on a company. onCreate wires a vertical RecyclerView to a CommentAdapter and
 * calls loadComments(1). That method shows a progress dialog and sends getComments with the stored
 * "phone" and "token" preferences and the "companyUserId" intent extra. It then hands the response
 * body list to the adapter. Tapping the toolbar closes the screen.
 */
package contractor.ui.view.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import contractor.hamgaman.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppPreferences;
import unnamed.ApiClient;
import unnamed.ApiService;
import unnamed.CommentAdapter;

public class CommentActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler);

        adapter = new CommentAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(CommentActivity.this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // loadComments is called only here, so only page 1 is ever requested.
        loadComments(1);

    }

    private void loadComments(int page){
        // A new dialog is made for each call. Both callbacks dismiss it, so it closes on success,
        // on an HTTP error and on a network failure.
        ProgressDialog progressDialog = new ProgressDialog(CommentActivity.this,R.style.progressDialog);
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        String clientId = "YOUR_CLIENT_ID";
        String clientSecret = "YOUR_CLIENT_SECRET";
        // Missing preferences fall back to empty strings, so the request is still sent, with blank
        // credentials.
        String userName = AppPreferences.getInstance().getString("phone", "");
        String token = AppPreferences.getInstance().getString("token","");

        // getExtras() must be non-null and carry "companyUserId"; ScoreActivity starts this screen
        // with that extra.
        apiService.getComments(clientId,clientSecret,userName,token,page,getIntent().getExtras().getString("companyUserId")).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(CommentActivity.this, "خطا در برقراری ارتباط با سرور", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressDialog.dismiss();
                // Any code other than 200, including other 2xx codes, only shows the code in a
                // toast and leaves the list as it was.
                if (response.code() != 200 || !response.isSuccessful()) {
                    Toast.makeText(CommentActivity.this, "خطا" + response.code(), Toast.LENGTH_SHORT).show();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    // The body goes to the adapter through a raw List cast, so the adapter gets
                    // whatever list Retrofit's converter built for getComments.
                    adapter.setItems((List) response.body());
                }
            }
        });
    }

}

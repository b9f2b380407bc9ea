/*
 * Shows a comments screen whose toolbar navigation button closes the activity. Once created, it
 * watches the raw result of the activity-scoped authentication view model: a non-null result is
 * kept as the current profile, and a null one ends the screen.
 */
package contractor.ui.view.activity

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import contractor.data.model.Profile
import contractor.ui.viewModel.AuthViewModel
import unnamed.ActivityCommentsBinding

class CommentsActivity : BaseActivity() {

    private lateinit var binding: ActivityCommentsBinding
    /**
     * Stays null until the observer delivers a non-null result, and setProfile is the only writer.
     */
    private var profile: Profile? = null

    private val authViewModel by viewModels<AuthViewModel>()

    private fun onBackClicked(view: View?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }

        // Without a profile there is nothing to show, so the screen closes
        authViewModel.rawResult.observe(this) {
            if (it != null) {
               setProfile(it)
            } else {
                finish()
            }
        }
    }

    /**
     * Only stores the profile, replacing any earlier value each time the observer fires.
     */
    private fun setProfile(profile: Profile) {
        this.profile = profile
    }

}

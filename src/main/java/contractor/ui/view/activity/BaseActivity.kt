/*
 * Gives every activity that extends BaseActivity the App's ViewModel factory as its default.
 */
package contractor.ui.view.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import contractor.App

/** The activities' base: `by viewModels()` gets the App's ViewModel factory. */
open class BaseActivity : AppCompatActivity() {
    /**
     * Casts the application, which throws unless the running Application is App.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (application as App).viewModelFactory
}

/*
 * Builds a lazily created ViewModel for a Fragment from caller-given store, extras and optional
 * factory producers. When no factory is given, the Fragment's default factory is used. unwrapLazy
 * forces a lazy ViewModelStoreOwner and returns it.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy
import kotlin.reflect.KClass

public fun <VM : ViewModel> Fragment.createViewModelLazy(
    viewModelClass: KClass<VM>,
    storeProducer: () -> ViewModelStore,
    extrasProducer: () -> CreationExtras,
    factoryProducer: (() -> ViewModelProvider.Factory)?
): Lazy<VM> {
    // The fallback is a lambda, so the default factory is read only when the ViewModel is first
    // requested, not here.
    val factoryPromise = factoryProducer ?: {
        defaultViewModelProviderFactory
    }

    // ViewModelLazy calls the producers on first access of value and caches the resulting
    // ViewModel.
    return ViewModelLazy(viewModelClass, storeProducer, factoryPromise, extrasProducer)
}

public fun unwrapLazy(
    viewModelLazy: Lazy<ViewModelStoreOwner>
): ViewModelStoreOwner = viewModelLazy.resolveLazy()

/**
 * Reading value runs the initializer on the first call and returns the cached owner afterwards.
 */
private fun Lazy<ViewModelStoreOwner>.resolveLazy(): ViewModelStoreOwner = value

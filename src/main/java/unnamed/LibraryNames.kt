package unnamed

// Library classes under the names this project's files use for them.
typealias MutableData<T> = androidx.lifecycle.MutableLiveData<T>
typealias Dispatchers2 = kotlinx.coroutines.Dispatchers
typealias SerializedName = com.google.gson.annotations.SerializedName
typealias MenuPopup = androidx.appcompat.widget.PopupMenu

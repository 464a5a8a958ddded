package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.webview.action.WebViewAction

/** Carries the activity's commands to the web view that WebFragment shows. */
class WebViewModel : ViewModel() {
    /**
     * LiveData keeps the last action, so a recreated fragment receives it again.
     */
    val actions = MutableLiveData<WebViewAction>()
}

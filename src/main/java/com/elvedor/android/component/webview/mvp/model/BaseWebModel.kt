/*
 * Dagger-injected, activity-scoped model for the web screen; it adds no members of its own and
 * meets BaseWebContract.Model by extending BaseModel with the repository manager.
 */
package com.elvedor.android.component.webview.mvp.model

import com.elvedor.android.component.webview.mvp.contract.BaseWebContract
import io.galvafen.library.mvp.ui.mvp.BaseModel
import io.galvafen.library.mvp.ui.mvp.di.scope.ActivityScope
import io.galvafen.library.mvp.ui.mvp.integration.IRepositoryManager
import javax.inject.Inject

@ActivityScope
class BaseWebModel @Inject constructor(repositoryManager: IRepositoryManager) :
                       BaseModel(repositoryManager), BaseWebContract.Model {

}

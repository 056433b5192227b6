/*
 * Applies one page of group members to OrgGroupMembersManageActivity's list, refresh indicator and
 * load-more footer. It records the activity's page number when the observer is created. When a
 * response arrives and that page number no longer matches, the response is ignored after the
 * footer is marked done. On error, refreshing stops, and for load-more requests the footer's retry
 * calls syncGroupMembers(false, true).
 */
package com.elvedor.android.org.ui.manage

import com.elvedor.android.commonres.widget.FixedSwipeRefreshLayout
import com.elvedor.android.commonres.widget.LoadMoreLQRRecyclerView
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember

class SyncGroupMembersObserver(private val activity: OrgGroupMembersManageActivity,
                               private val loadMore: Boolean): ApiObserver<APIPageableResponseListData<OrgGroupMember>>(){
    // The page asked for, taken when the request is made.
    private val requestPage = activity.pageNum
    override fun dealError(apiError: APIError) {
        super.dealError(apiError)
        activity.findViewById<FixedSwipeRefreshLayout>(R.id.swipe_GroupMembers).run {
            isRefreshing = false
        }
        if (loadMore){
            activity.findViewById<LoadMoreLQRRecyclerView>(R.id.rvGroupMembers).run {
                loadMoreError { activity.syncGroupMembers(false, true) }
            }
        }
    }

    override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {
        if (loadMore){
            activity.findViewById<LoadMoreLQRRecyclerView>(R.id.rvGroupMembers).run {
                loadMoreDone()
            }
        }
        // Example: an observer created at pageNum 2 whose response arrives when pageNum is 1 only
        // finishes the footer. It leaves the list, the no-more state and the refresh indicator
        // untouched.
        if (requestPage != activity.pageNum) return
        // Page 1 replaces the adapter data, or shows the empty view when there is none.
        if (activity.pageNum == 1){
            if (apiResponse.isEmptyData){
                activity.showEmptyView()
            }else{
                activity.orgGroupMembersAdapter.data = apiResponse.pageableData
            }
        }else{
            // Later pages are appended only when hasMoreData is set; otherwise nothing is added.
            if (apiResponse.hasMoreData){
                activity.orgGroupMembersAdapter.addMoreData(apiResponse.pageableData)
            }
        }
        // Checked for every page, including page 1, so a single-page result also shows the
        // footer's no-more state.
        if (apiResponse.isLastPage){
            activity.findViewById<LoadMoreLQRRecyclerView>(R.id.rvGroupMembers).noMoreData()
        }
        activity.findViewById<FixedSwipeRefreshLayout>(R.id.swipe_GroupMembers).run {
            isRefreshing = false
        }
    }

}

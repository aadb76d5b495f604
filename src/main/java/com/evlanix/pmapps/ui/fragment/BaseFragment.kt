/*
 * Base for fragments hosted in MainActivity: onCreate builds the shared helpers (fragment
 * navigation, preferences, resources, network check) from the host activity. Subclasses may use
 * these fields only from onCreate onwards, because lateinit properties throw if read before they
 * are assigned.
 */
package com.evlanix.pmapps.ui.fragment

import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.FragmentUtil
import com.evlanix.pmapps.util.NetworkUtil
import com.evlanix.pmapps.util.PreferenceUtil

open class BaseFragment : Fragment() {
    lateinit var mActivity: MainActivity
    lateinit var fragmentUtil: FragmentUtil
    lateinit var connectionChecker: NetworkUtil
    lateinit var preferenceUtil: PreferenceUtil
    lateinit var mResources: Resources

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the fragment is attached to any activity other than
        // MainActivity.
        mActivity = activity as MainActivity
        fragmentUtil = FragmentUtil(mActivity)
        preferenceUtil = PreferenceUtil(mActivity)
        mResources = mActivity.resources
        connectionChecker = NetworkUtil(mActivity)
        CommonUtil(mActivity)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The empty listener makes the root view clickable, so taps on blank areas are consumed
        // here and do not reach views beneath the fragment; view!! throws if onCreateView returned
        // null.
        view!!.setOnClickListener {

        }
    }
}

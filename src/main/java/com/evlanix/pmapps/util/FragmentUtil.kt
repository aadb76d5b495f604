/*
 * Wraps the activity's fragment manager to show screens in the flFragmentContainer frame.
 * addFragment and replaceFragment both pass through pushFragment. pushFragment hides whatever is
 * in that container, picks animations, optionally records a back-stack entry and commits, tagging
 * each fragment with its class's canonical name. clearAllBackStackFragments pops every back-stack
 * entry and then removes every fragment the manager still holds.
 */
package com.evlanix.pmapps.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.evlanix.pmapps.R

class FragmentUtil(private val mActivity: AppCompatActivity) {

    /**
     * Adds on top, so the hidden previous fragment stays attached and keeps its state.
     */
    fun addFragment(fragment: Fragment, isToBackstack: Boolean, isAnim: Boolean) {
        pushFragment(
            fragment,
            null,
            R.id.flFragmentContainer,
            isToBackstack,
            true,
            isAnim,
            false
        )
    }

    /**
     * Replace removes the fragments in the container; with isToBackstack true, pressing back
     * brings them back.
     */
    fun replaceFragment(fragment: Fragment, isToBackstack: Boolean, isAnim: Boolean) {
        pushFragment(
            fragment,
            null,
            R.id.flFragmentContainer,
            isToBackstack,
            false,
            isAnim,
            false
        )
    }

    private fun pushFragment(
        fragment: Fragment?,
        parent: Fragment?,
        containerId: Int,
        toBackstack: Boolean,
        isAdd: Boolean,
        isAnim: Boolean,
        showSameFragmentReplace: Boolean
    ) {
        if (fragment == null) return
        // parent is null from both public callers, so the activity's manager is what they use.
        val manager = if (parent != null) parent.childFragmentManager else mActivity.supportFragmentManager
        // Looks in flFragmentContainer regardless of containerId.
        val currentFragment = manager.findFragmentById(R.id.flFragmentContainer)

        // Can not show same fragment twice
        if (currentFragment != null && showSameFragmentReplace) {
            if (fragment.javaClass.canonicalName.equals(currentFragment.tag, ignoreCase = true)) {
                return
            }
        }

        val transaction = manager.beginTransaction()
        // isAnim picks slide animations; otherwise fades are used for enter, exit, pop enter and
        // pop exit.
        if (isAnim) {
            transaction.setCustomAnimations(
                R.anim.fragment_push_right_in,
                R.anim.fragment_push_left_out,
                R.anim.fragment_pop_right_in,
                R.anim.fragment_pop_left_out
            )
        } else {
            transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        }
        if (currentFragment != null) {
            transaction.hide(currentFragment)
        }

        if (toBackstack) {
            // The back-stack entry name matches the tag, the class's canonical name.
            transaction.addToBackStack(fragment.javaClass.canonicalName)
        }
        if (isAdd) {
            transaction.add(containerId, fragment, fragment.javaClass.canonicalName)
        } else {
            transaction.replace(containerId, fragment, fragment.javaClass.canonicalName)
        }
        try {
            // Allows committing after the activity saved its state, at the cost that such a change
            // may be lost on restore. Any thrown exception is only printed.
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearAllBackStackFragments() {
        try {
            val fm = mActivity.supportFragmentManager
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry synchronously, before the
            // list of remaining fragments is read.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val fragmentList = fm.fragments
            if (fragmentList.isNotEmpty()) {
                val fragmentTransaction = fm.beginTransaction()
                for (fragment in fragmentList.filterNotNull()) {
                    fragmentTransaction.remove(fragment)

                }
                // Plain commit, unlike pushFragment; if it throws, the catch below only prints it.
                fragmentTransaction.commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

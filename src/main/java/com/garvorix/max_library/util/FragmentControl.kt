/*
 * The abstract class keeps a keyed map of Fragments and switches which one is visible inside one
 * container, by hiding every added fragment and showing the chosen one in a single transaction.
 * Subclasses fill the map in initFragment through addFragment, and are told of each switch through
 * selectedChange. When isLay is false, initControl adds every mapped fragment at once and then
 * selects one key taken from keySet. keySet records which fragments have already been added to the
 * container, so later selections only hide and show.
 */
package com.garvorix.max_library.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

abstract class FragmentControl {
    /**当前正在展示的Fragment*/
    private var currentFragment: String? = null
    /**Fragment集合*/
    private val mapFragment = HashMap<String, Fragment>()
    /**已添加到事务中的Fragment标识*/
    private val keySet = HashSet<String>()
    /**单活模式*/
    private var isLay = true
    /**插入布局*/
    private var contentLayoutRes = 0
    /**事务对象*/
    private lateinit var ftManager: FragmentManager

    /**
     * 创建.多入
     * @param contentLayoutRes 插入布局id
     * @param isLay 是否为单活模式 即先创建多个Fragment行成集合在通过key值进行展示所选Fragment 优点:切换更流畅
     * @param ftManager 事务对象
     */
    constructor(contentLayoutRes: Int, isLay: Boolean, ftManager: FragmentManager){
        this.contentLayoutRes = contentLayoutRes
        this.isLay = isLay
        this.ftManager = ftManager
    }
    /**
     * 创建.多入
     * @param contentLayoutRes 插入布局id
     */
    constructor(contentLayoutRes: Int){
        this.contentLayoutRes = contentLayoutRes
    }

    /**装载Fragment*/
    abstract fun initFragment()
    /**
     * 返回当前选中Fragment的标识[key]
     * @param key 当前选中Fragment的标识
     */
    abstract fun selectedChange(key:String)
    /**
     * 功能 : 获取已装载的Fragment集合
     */
    fun getFragments(): Map<String, Fragment> {
        return mapFragment
    }
    /**
     *  @param fragment Fragment实例
     *  @param key 标识
     *  功能 : 向Map中装载Fragment
     */
    fun addFragment(fragment:Fragment?,key:String?){
        if (fragment==null||key==null||key.trim().isEmpty()){
            throw NullPointerException("Fragment和key都不能为空!")
        }
        // Replacing an existing key first removes the old fragment from the manager and from
        // keySet, so the new fragment is added fresh on its next selection.
        if (mapFragment.containsKey(key)){
            removeFragment(key)
        }
        mapFragment[key] = fragment
    }
    /**
     * 功能 : 清空Fragment
     */
    fun clearFragments(){
        mapFragment.clear()
        keySet.clear()
    }

    /**
     * 功能 : 多Fragment切换管理
     */
    fun initControl(){
        initFragment()
        if (!isLay){
            for (fragment in mapFragment){
                selectOrAddFrame(ftManager,fragment.key)
            }
            // After the loop the HashSet holds every key, and its iteration order is not insertion
            // order, so any of the keys may be the one shown here.
            if (keySet.size>0){
                selectOrAddFrame(ftManager,keySet.iterator().next())
            }
        }
    }
    /**
     * 移除指定的Fragment
     */
    fun removeFragment(key: String?){
        if (key==null||key.trim().isEmpty()){
            throw NullPointerException("key不能为空!")
        }
        // ftManager is set only by the three-argument constructor or by the first selectOrAddFrame
        // call, so before that only the map and keySet are cleaned.
        if (::ftManager.isInitialized) {
            val transaction = ftManager.beginTransaction()
            mapFragment[key]?.let { transaction.remove(it) }
            transaction.commitAllowingStateLoss()
        }
        if (key == currentFragment){
            currentFragment = null
        }
        mapFragment.remove(key)
        keySet.remove(key)
    }

    fun selectOrAddFrame(fragmentManager: FragmentManager, key:String){
        if (!mapFragment.containsKey(key)){
            throw NullPointerException("key不存在!")
        }
        if (mapFragment[key]==null){
            throw  NullPointerException("Map中的key不存在对应的Fragment值!")
        }
        // The outgoing fragment is paused and stopped through direct lifecycle calls only when the
        // manager already holds fragments.
        if (fragmentManager.fragments!=null&&fragmentManager.fragments.size>0){
            if (currentFragment != null&&currentFragment!!.trim().isNotEmpty()){
                val fragmentPause = mapFragment[currentFragment!!]
                if (fragmentPause!=null){
                    fragmentPause.onPause()
                    fragmentPause.onStop()
                }
            }
        }
        // The first manager passed in is kept, so that removeFragment can use it later.
        if (!::ftManager.isInitialized) ftManager = fragmentManager
        currentFragment = key
        selectedChange(key)
        val transaction = fragmentManager.beginTransaction()
        if (!keySet.contains(key)){
            keySet.add(key)
            transaction.add(contentLayoutRes,mapFragment[key]!!)
        }else{
            // currentFragment was just set to key, so this resumes the fragment that is being
            // shown again.
            if (currentFragment != null){
                try {
                    mapFragment[currentFragment!!]!!.onStart()
                    mapFragment[currentFragment!!]!!.onResume()
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }

        // Hiding every added fragment and then showing the chosen one leaves one visible; with a
        // and b added, selecting b hides both and shows b.
        for (keys in keySet){
            transaction.hide(mapFragment[keys]!!)
        }
        transaction.show(mapFragment[currentFragment!!]!!)
        try {
            transaction.commitAllowingStateLoss()
        }catch (e:Exception){
            e.message
        }
    }

}

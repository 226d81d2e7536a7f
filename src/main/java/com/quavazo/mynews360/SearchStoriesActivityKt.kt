/*
 * Holds the search screen's shared state as top-level properties, which exist once per process and
 * are written and read by SearchStoriesActivity.
 */
@file:JvmName("SearchStoriesActivityKt")

package com.quavazo.mynews360

import com.quavazo.mynews360.databinding.SearchActivityBinding
import com.quavazo.mynews360.viewmodel.SearchStoriesActivityViewModel
import java.util.Timer

private lateinit var viewModel : SearchStoriesActivityViewModel

private var _cachePullComplete = false

internal lateinit var binding : SearchActivityBinding
private val _loadingText = "Loading... Please wait."
private val _searchText = " stories will be searched."
internal var _onKeyTimer : Timer? = null
internal var _storyCnt = 0

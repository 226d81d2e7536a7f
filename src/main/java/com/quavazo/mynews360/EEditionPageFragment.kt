package com.quavazo.mynews360

private const val ARG_INDEX = "index"
private const val ARG_PUBLICATION_ID = "pub_id"
private const val CURRENT_PAGE_TYPE = "Current_Page_Type"

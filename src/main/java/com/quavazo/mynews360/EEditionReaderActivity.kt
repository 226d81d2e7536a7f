package com.quavazo.mynews360

const val EXTRA_PUBLICATION_ID = "com.quavazo.mynews360.PublicationId"

const val EXTRA_RUNDATE = "com.quavazo.mynews360.Rundate"

const val TAG = ":EEdition:"

const val EXTRA_START_PAGE_ID = "com.quavazo.mynews360.StartPageId"

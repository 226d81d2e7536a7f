package com.quavazo.mynews360

package com.priretor.salesapp.handlers

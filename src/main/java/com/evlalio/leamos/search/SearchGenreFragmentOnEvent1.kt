package com.evlalio.leamos.search

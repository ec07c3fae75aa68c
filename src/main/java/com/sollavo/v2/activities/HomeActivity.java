package com.sollavo.v2.activities;

// The main screen of a station whose client features are not tabbed: TabsBaseActivity shows all its
// pages then (PagesModel.getPages()), and its HomeFragment works only in a TabsBaseActivity
public class HomeActivity extends TabsBaseActivity {
}

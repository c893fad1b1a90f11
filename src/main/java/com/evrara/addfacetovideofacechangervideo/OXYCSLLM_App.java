/*
 * Keeps a static reference to the application object, set in onCreate, so getInstance returns it
 * afterwards and null before.
 */
package com.evrara.addfacetovideofacechangervideo;

import androidx.multidex.MultiDexApplication;

public class OXYCSLLM_App extends MultiDexApplication {

	        private static OXYCSLLM_App app;

	        @Override
             public void onCreate() {
                 super.onCreate();
                 app = this;
                }

		        public static OXYCSLLM_App getInstance() {
		                return app;
		            }

}

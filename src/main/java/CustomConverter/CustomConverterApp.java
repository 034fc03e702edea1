/*
 * Starts the desktop application framework: main passes this class to launch, and the framework
 * then calls startup, which builds the main view and shows it as the single frame.
 */
package CustomConverter;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * アプリ
 */
public class CustomConverterApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        show(new CustomConverterView(this));
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of CustomConverterApp
     */
    public static CustomConverterApp getApplication() {
        // Returns the framework's one application object as this class, so other code can reach
        // the running app without holding a reference.
        return Application.getInstance(CustomConverterApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(CustomConverterApp.class, args);
    }
}

/*
 * A sample core class that the app module calls through its import.
 */
package sample.core;

public class Greeter {
  public String greet(String name) {
    return "Hello, " + name;
  }
}

/* Stand-in for the platform's URL rule of a secured action, as handed to a security provider. */
package com.adventnet.iam.security;

public class ActionRule {
}

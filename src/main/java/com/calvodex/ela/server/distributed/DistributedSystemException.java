package com.calvodex.ela.server.distributed;

/**
 * {@link DistributedSystemException} report any exceptions specific to Distributed System handling.<br>
 * <b>Ensure all Users fill these details when a new Exception is added below.</b><br>
 * - when is this exception thrown? during which flow?<br>
 * - How is it handled?<br>
 */
public class DistributedSystemException
{

    /**
     * Generic exception for a distributed system error.
     * Takes a message.
     */
    @SuppressWarnings("serial")
    public static class DistributedException extends Exception
    {
        public DistributedException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    static class InvalidCaseException extends Exception
    {
        InvalidCaseException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    static class InvalidStartIDException extends Exception
    {
        InvalidStartIDException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    @SuppressWarnings("serial")
    public static class ManagedServerNotFoundException extends Exception
    {
        ManagedServerNotFoundException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    static class ResourceNotFreeException extends Exception
    {
        ResourceNotFreeException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    @SuppressWarnings("serial")
    static class SyncAlreadyRunningException extends Exception
    {
        SyncAlreadyRunningException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    /**
     * Thrown when there are no ManagedServers in the database.
     * Takes a message.
     */
    @SuppressWarnings("serial")
    public static class NoManagedServersFound extends Exception
    {
        public NoManagedServersFound(String errorMessage)
        {
            super(errorMessage);
        }
    }

    static class EmptyParametersException extends RuntimeException
    {}

    /**
     * Thrown when enterprise.properties file is invalid.
     * Takes a message.
     */
    @SuppressWarnings("serial")
    static class InvalidEnterpriseFile extends Exception
    {
        InvalidEnterpriseFile(String errorMessage)
        {
            super(errorMessage);
        }
    }

    @SuppressWarnings("serial")
    static class ServletException extends Exception
    {
        ServletException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    /**
     * Thrown if the admin and managed server build numbers is not an exact match.
     * Takes a message of admin and managed server build numbers.
     */
    @SuppressWarnings("serial")
    public static class BuildMismatchException extends Exception
    {
        public BuildMismatchException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    @SuppressWarnings("serial")
    static class HandshakeKeyMismatchException extends DistributedSystemException.DistributedException
    {
        HandshakeKeyMismatchException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    /**
     * Thrown for invalid username or password.
     * Takes a message.
     */
    @SuppressWarnings("serial")
    public static class InvalidCredentialException extends Exception
    {
        public InvalidCredentialException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    /**
     * Thrown if a managed server is unknown to the admin server.
     * Takes a message of managed server host and port.
     * e.g. unregister/register problem.
     */
    @SuppressWarnings("serial")
    public static class UnknownManagedServerException extends Exception
    {
        public UnknownManagedServerException(String errorMessage)
        {
            super(errorMessage);
        }
    }

    /**
     * Thrown if a managed server status is down.
     * Takes a message of managed server host and port.
     */
    @SuppressWarnings("serial")
    public static class ManagedServerNotReachableException extends Exception
    {
        public ManagedServerNotReachableException(String errorMessage)
        {
            super(errorMessage);
        }
    }

}

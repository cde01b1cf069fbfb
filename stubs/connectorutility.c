/*
 * Stand-in for libconnectorutility, the DocPortal library that reads the connector's paths from the registry.
 * It is not DocPortal's code: the registry is stood in for by the environment variables
 * DPCONNECT_BINARY, DPCONNECT_GLOBALFIX, DPCONNECT_GLOBALVARIABLE and DPCONNECT_LOCAL.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>

void loadConnectorUtilityDll(void)
{
}

void unloadConnectorUtilityDll(void)
{
}

/* The path of the type ("binary", "globalfix", "globalvariable", "local"): DPCONNECT_<TYPE>, "" when unset. */
const char* getPath(const char* type)
{
    char name[64] = "DPCONNECT_";
    size_t n = 10;
    for (; type != NULL && *type != '\0' && n < sizeof(name) - 1; type++, n++) {
        name[n] = (char)toupper((unsigned char)*type);
    }
    name[n] = '\0';
    const char* value = getenv(name);
    return value != NULL ? value : "";
}
